/*
 * Supplies fixed view models for IDE previews of the UIA screens. The open base class holds the
 * shared error and submitting state, set once from constructor flags. Each screen's preview
 * subclasses it and maps its own PreviewMode onto those flags and onto its own fields.
 */
package de.taldevel.trixnity.messenger.viewmodel.uia

import de.taldevel.messenger.compose.view.i18n.I18nViewImpl
import de.taldevel.trixnity.messenger.viewmodel.TextFieldViewModelImpl
import kotlinx.coroutines.flow.MutableStateFlow

/** Fixed state for the IDE previews of the UIA screens; the actions do nothing. */
open class UiaStepViewModelPreview(error: Boolean = false, isSubmitting: Boolean = false) : UiaStepViewModel {
    /**
     * The error text comes from a directly built I18nViewImpl, so previews need no dependency
     * injection to show it.
     */
    override val error = MutableStateFlow(if (error) I18nViewImpl().anErrorHasOccurred() else null)
    override val isSubmitting = MutableStateFlow(isSubmitting)
    override fun cancel() {}
}

class UiaActionConfirmationViewModelPreview(initialPreviewMode: PreviewMode? = null) :
    UiaStepViewModelPreview(error = initialPreviewMode == PreviewMode.ERROR), UiaActionConfirmationViewModel {
    enum class PreviewMode { ERROR }

    override val description: String? = null
    override val ways = MutableStateFlow(listOf(listOf("m.login.password"), listOf("m.login.sso")))
    override fun confirm(way: Int) {}
}

class UiaStepPasswordViewModelPreview(initialPreviewMode: PreviewMode? = null) :
    UiaStepViewModelPreview(
        error = initialPreviewMode == PreviewMode.ERROR,
        isSubmitting = initialPreviewMode == PreviewMode.SUBMITTING,
    ),
    UiaStepPasswordViewModel {
    enum class PreviewMode { FILLED, ERROR, SUBMITTING }

    /**
     * Any preview mode, not only FILLED, shows filled-in fields; null leaves both empty.
     */
    override val username = TextFieldViewModelImpl(if (initialPreviewMode == null) "" else "alice")
    override val password = TextFieldViewModelImpl(if (initialPreviewMode == null) "" else "secret")
    override fun submit() {}
}

class UiaStepRegistrationTokenViewModelPreview : UiaStepViewModelPreview(), UiaStepRegistrationTokenViewModel {
    override val registrationToken = TextFieldViewModelImpl()
    override fun submit() {}
}

/**
 * Shown as submitting because the real dummy step sends its answer as soon as it is created.
 */
class UiaStepDummyViewModelPreview : UiaStepViewModelPreview(isSubmitting = true), UiaStepDummyViewModel {
    override fun submit() {}
}

class UiaStepFallbackViewModelPreview(initialPreviewMode: PreviewMode? = null) :
    UiaStepViewModelPreview(error = initialPreviewMode == PreviewMode.ERROR), UiaStepFallbackViewModel {
    enum class PreviewMode { AWAITING, ERROR }

    /**
     * Both AWAITING and ERROR show the awaiting state.
     */
    override val isAwaiting = MutableStateFlow(initialPreviewMode != null)
    override fun openFallback() {}
    override fun done() {}
}
