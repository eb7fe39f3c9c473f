/*
 * Bundles the settings screens shown after the first login with a self-verification slot, so that
 * one wizard screen can host all of them.
 */
package de.taldevel.trixnity.messenger.viewmodel.settings

import com.arkivanov.decompose.router.slot.ChildSlot
import com.arkivanov.decompose.value.Value
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContext
import de.taldevel.trixnity.messenger.viewmodel.verification.SelfVerificationRouter

/**
 * The wizard after the first login: the privacy and notification settings, the self-verification
 * of the new account ([verify]), then [finish] to the main screen.
 */
interface AccountSetupWizardViewModel {
    val privacySettingsViewModel: PrivacySettingsViewModel
    val notificationSettingsViewModel: NotificationSettingsAllAccountsViewModel
    val selfVerificationSlot: Value<ChildSlot<*, SelfVerificationRouter.Wrapper>>
    fun verify()
    fun finish()
}

class AccountSetupWizardViewModelImpl(
    private val viewModelContext: ViewModelContext,
    private val onFinish: () -> Unit,
) : AccountSetupWizardViewModel {
    /**
     * Both child screens get an empty close callback, so closing them does nothing here and the
     * wizard is left only through finish.
     */
    override val privacySettingsViewModel = PrivacySettingsViewModelImpl(viewModelContext) {}
    override val notificationSettingsViewModel = NotificationSettingsAllAccountsViewModelImpl(viewModelContext) {}
    private val selfVerificationRouter = SelfVerificationRouter(viewModelContext)
    override val selfVerificationSlot = selfVerificationRouter.slot

    override fun verify() {
        // Only the first key of the client map is verified. With no account logged in, nothing
        // happens.
        viewModelContext.matrixMessenger.clients.value.keys.firstOrNull()?.let(selfVerificationRouter::verifyAccount)
    }

    override fun finish() = onFinish()
}
