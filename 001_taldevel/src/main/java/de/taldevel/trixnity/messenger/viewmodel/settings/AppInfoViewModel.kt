/*
 * Exposes the version read once from the injected configuration and three flags that the UI sets
 * and clears directly.
 */
package de.taldevel.trixnity.messenger.viewmodel.settings

import de.taldevel.trixnity.messenger.MatrixMessengerConfiguration
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContext
import kotlinx.coroutines.flow.MutableStateFlow

/** The app's version; its privacy policy, imprint and licences show while their flag is set. */
interface AppInfoViewModel {
    val version: String
    val showPrivacy: MutableStateFlow<Boolean>
    val showImprint: MutableStateFlow<Boolean>
    val showLicenses: MutableStateFlow<Boolean>
    fun close()
}

class AppInfoViewModelImpl(
    viewModelContext: ViewModelContext,
    private val onClose: () -> Unit,
) : AppInfoViewModel {
    /**
     * Read once at construction and not observed afterwards.
     */
    override val version = viewModelContext.di.get<MatrixMessengerConfiguration>().appVersion
    override val showPrivacy = MutableStateFlow(false)
    override val showImprint = MutableStateFlow(false)
    override val showLicenses = MutableStateFlow(false)
    override fun close() = onClose()
}
