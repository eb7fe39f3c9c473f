/*
 * Android Studio previews of the UIA step views. Each preview runs its view inside
 * UiaPreviewFrame, which builds a Koin application from messengerViewModule, provides it through
 * DI and applies MaterialTheme. The view gets a preview view model. The previews of one view
 * differ only in the initialPreviewMode they pass, if any.
 */
package de.taldevel.messenger.previews

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.tooling.preview.Preview
import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.messengerViewModule
import de.taldevel.messenger.compose.view.uia.UiaActionConfirmation
import de.taldevel.messenger.compose.view.uia.UiaDummyStep
import de.taldevel.messenger.compose.view.uia.UiaFallbackFlow
import de.taldevel.messenger.compose.view.uia.UiaPasswordInput
import de.taldevel.messenger.compose.view.uia.UiaRegistrationToken
import de.taldevel.trixnity.messenger.viewmodel.uia.UiaActionConfirmationViewModelPreview
import de.taldevel.trixnity.messenger.viewmodel.uia.UiaStepDummyViewModelPreview
import de.taldevel.trixnity.messenger.viewmodel.uia.UiaStepFallbackViewModelPreview
import de.taldevel.trixnity.messenger.viewmodel.uia.UiaStepPasswordViewModelPreview
import de.taldevel.trixnity.messenger.viewmodel.uia.UiaStepRegistrationTokenViewModelPreview
import org.koin.dsl.koinApplication

/** The views of [messengerViewModule] and the theme, which the previews need around them. */
@Composable
private fun UiaPreviewFrame(content: @Composable () -> Unit) {
    // remember keeps one Koin application for the life of the composition, so recomposing the
    // preview does not build the module again.
    val koin = remember { koinApplication { modules(messengerViewModule()) }.koin }
    // DI is provided outside the theme, so views that resolve dependencies from it find this Koin
    // anywhere inside content.
    CompositionLocalProvider(DI provides koin) { MaterialTheme { content() } }
}

@Preview
@Composable
internal fun UiaActionConfirmationPreview() = UiaPreviewFrame {
    // No preview mode is passed, so the view model's default mode is shown.
    UiaActionConfirmation(uiaActionConfirmationViewModel = UiaActionConfirmationViewModelPreview())
}

@Preview
@Composable
internal fun UiaActionConfirmationErrorPreview() = UiaPreviewFrame {
    // Starts the confirmation view model in ERROR mode instead of its default.
    UiaActionConfirmation(uiaActionConfirmationViewModel = UiaActionConfirmationViewModelPreview(initialPreviewMode =
        UiaActionConfirmationViewModelPreview.PreviewMode.ERROR))
}

@Preview
@Composable
internal fun UiaRegistrationTokenPreview() = UiaPreviewFrame {
    // The registration-token view has only this default preview.
    UiaRegistrationToken(uiaStepRegistrationTokenViewModel = UiaStepRegistrationTokenViewModelPreview())
}

// The password view in the default, FILLED, ERROR and SUBMITTING modes.
@Preview
@Composable
internal fun UiaPasswordInputPreview() = UiaPreviewFrame {
    UiaPasswordInput(uiaStepPasswordViewModel = UiaStepPasswordViewModelPreview())
}

@Preview
@Composable
internal fun UiaPasswordInputFilledPreview() = UiaPreviewFrame {
    UiaPasswordInput(uiaStepPasswordViewModel = UiaStepPasswordViewModelPreview(initialPreviewMode =
        UiaStepPasswordViewModelPreview.PreviewMode.FILLED))
}

@Preview
@Composable
internal fun UiaPasswordInputErrorPreview() = UiaPreviewFrame {
    UiaPasswordInput(uiaStepPasswordViewModel = UiaStepPasswordViewModelPreview(initialPreviewMode =
        UiaStepPasswordViewModelPreview.PreviewMode.ERROR))
}

@Preview
@Composable
internal fun UiaPasswordInputSubmittingPreview() = UiaPreviewFrame {
    UiaPasswordInput(uiaStepPasswordViewModel = UiaStepPasswordViewModelPreview(initialPreviewMode =
        UiaStepPasswordViewModelPreview.PreviewMode.SUBMITTING))
}

// The fallback flow in the default, AWAITING and ERROR modes.
@Preview
@Composable
internal fun UiaFallbackFlowPreview() = UiaPreviewFrame {
    UiaFallbackFlow(uiaStepFallbackViewModel = UiaStepFallbackViewModelPreview())
}

@Preview
@Composable
internal fun UiaFallbackFlowAwaitingPreview() = UiaPreviewFrame {
    // Starts the fallback view model in AWAITING mode.
    UiaFallbackFlow(uiaStepFallbackViewModel = UiaStepFallbackViewModelPreview(initialPreviewMode =
        UiaStepFallbackViewModelPreview.PreviewMode.AWAITING))
}

@Preview
@Composable
internal fun UiaFallbackFlowErrorPreview() = UiaPreviewFrame {
    UiaFallbackFlow(uiaStepFallbackViewModel = UiaStepFallbackViewModelPreview(initialPreviewMode =
        UiaStepFallbackViewModelPreview.PreviewMode.ERROR))
}

@Preview
@Composable
internal fun UiaDummyStepPreview() = UiaPreviewFrame {
    // The dummy step, like the token step, is shown only in its default mode.
    UiaDummyStep(uiaStepDummyViewModel = UiaStepDummyViewModelPreview())
}
