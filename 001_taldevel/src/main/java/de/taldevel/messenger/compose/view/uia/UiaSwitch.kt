/*
 * Chooses the composable for the active UIA step from a Decompose child stack. Each
 * UiaRouter.Wrapper variant carries its own view model, which is passed to the matching step
 * composable. Navigation is driven entirely by whatever updates the stack value.
 */
package de.taldevel.messenger.compose.view.uia

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable

import com.arkivanov.decompose.extensions.compose.stack.Children
import com.arkivanov.decompose.extensions.compose.stack.animation.fade
import com.arkivanov.decompose.extensions.compose.stack.animation.stackAnimation
import com.arkivanov.decompose.router.stack.ChildStack
import com.arkivanov.decompose.value.Value

import de.taldevel.trixnity.messenger.viewmodel.uia.UiaRouter

/**
 * Shows the view belonging to the current UIA step.
 */
@Composable
fun UiaSwitch(stack: Value<ChildStack<*, UiaRouter.Wrapper>>) {
    // Children renders the active child of the stack, and stackAnimation(fade()) cross-fades when
    // that child changes.
    Children(
        stack = stack,
        animation = stackAnimation(fade()),
    ) { wrappedChildContent ->
        when (val child = wrappedChildContent.instance) {
            is UiaRouter.Wrapper.None -> {
                // The None variant shows an empty Box, so no step UI appears while no step is
                // active.
                Box {}
            }

            is UiaRouter.Wrapper.UiaActionConfirmation -> {
                UiaActionConfirmation(
                    uiaActionConfirmationViewModel = child.viewModel
                )
            }

            is UiaRouter.Wrapper.UiaStepPassword -> {
                UiaPasswordInput(child.viewModel)
            }

            is UiaRouter.Wrapper.UiaStepFallback -> {
                UiaFallbackFlow(child.viewModel)
            }

            is UiaRouter.Wrapper.UiaStepRegistrationToken -> {
                // Unlike most other branches, this one goes through a DI-resolved view instead of
                // drawing the step directly.
                UiaRegistrationToken(
                    child.viewModel
                )
            }

            is UiaRouter.Wrapper.UiaStepDummy -> {
                UiaDummyStep(uiaStepDummyViewModel = child.viewModel)
            }

            is UiaRouter.Wrapper.UiaStepEmailIdentity -> {
                UiaEmailIdentityStep(
                    uiaStepEmailIdentityViewModel = child.viewModel
                )
            }

            is UiaRouter.Wrapper.UiaStepMsisdn -> {
                UiaMsisdnStep(child.viewModel)
            }
        }
    }
}
