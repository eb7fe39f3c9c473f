package de.taldevel.messenger.previews

import androidx.compose.runtime.Composable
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

// Shared composable lambdas rendering the UIA step views with preview view models.
object `ComposableSingletons$UiaPreviewKt` {
  /**
   * Held in an object property, so the lambda is created once, when the object is first accessed,
   * and every caller reuses that same instance.
   */
  internal val `lambda-1`: @Composable () -> Unit =
    @Composable {
      // No preview mode is passed, so the view model's default mode is shown. The view model is
      // built inside the lambda, so each run of the lambda creates a new one.
      UiaActionConfirmation(viewModel = UiaActionConfirmationViewModelPreview())
    }

  internal val `lambda-2`: @Composable () -> Unit =
    @Composable {
      UiaActionConfirmation(viewModel = UiaActionConfirmationViewModelPreview(initialPreviewMode =
          UiaActionConfirmationViewModelPreview.PreviewMode.ERROR))
    }

  internal val `lambda-3`: @Composable () -> Unit =
    @Composable {
      UiaRegistrationToken(viewModel = UiaStepRegistrationTokenViewModelPreview())
    }

  internal val `lambda-4`: @Composable () -> Unit =
    @Composable {
      UiaPasswordInput(viewModel = UiaStepPasswordViewModelPreview())
    }

  /**
   * Lambdas 4 to 7 render the same password view in the default, FILLED, ERROR and SUBMITTING
   * modes.
   */
  internal val `lambda-5`: @Composable () -> Unit =
    @Composable {
      UiaPasswordInput(viewModel = UiaStepPasswordViewModelPreview(initialPreviewMode =
          UiaStepPasswordViewModelPreview.PreviewMode.FILLED))
    }

  internal val `lambda-6`: @Composable () -> Unit =
    @Composable {
      UiaPasswordInput(viewModel = UiaStepPasswordViewModelPreview(initialPreviewMode =
          UiaStepPasswordViewModelPreview.PreviewMode.ERROR))
    }

  internal val `lambda-7`: @Composable () -> Unit =
    @Composable {
      UiaPasswordInput(viewModel = UiaStepPasswordViewModelPreview(initialPreviewMode =
          UiaStepPasswordViewModelPreview.PreviewMode.SUBMITTING))
    }

  /**
   * Lambdas 8 to 10 render the fallback flow in the default, AWAITING and ERROR modes.
   */
  internal val `lambda-8`: @Composable () -> Unit =
    @Composable {
      UiaFallbackFlow(viewModel = UiaStepFallbackViewModelPreview())
    }

  internal val `lambda-9`: @Composable () -> Unit =
    @Composable {
      UiaFallbackFlow(viewModel = UiaStepFallbackViewModelPreview(initialPreviewMode =
          UiaStepFallbackViewModelPreview.PreviewMode.AWAITING))
    }

  internal val `lambda-10`: @Composable () -> Unit =
    @Composable {
      UiaFallbackFlow(viewModel = UiaStepFallbackViewModelPreview(initialPreviewMode =
          UiaStepFallbackViewModelPreview.PreviewMode.ERROR))
    }

  internal val `lambda-11`: @Composable () -> Unit =
    @Composable {
      UiaDummyStep(viewModel = UiaStepDummyViewModelPreview())
    }
}
