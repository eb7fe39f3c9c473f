package de.taldevel.messenger.compose.view.uia

import androidx.compose.runtime.Composable

import com.arkivanov.decompose.extensions.compose.stack.Children
import com.arkivanov.decompose.extensions.compose.stack.animation.fade
import com.arkivanov.decompose.extensions.compose.stack.animation.stackAnimation
import com.arkivanov.decompose.router.stack.ChildStack
import com.arkivanov.decompose.value.Value

import de.taldevel.trixnity.messenger.viewmodel.uia.UiaRouter

@Composable
fun UiaSwitch(stack: Value<ChildStack<*, UiaRouter.Wrapper>>) {
    // Switching between UIA steps crossfades the outgoing and incoming child.
    Children(
        stack = stack,
        animation = stackAnimation(fade()),
    ) {
        // Each wrapper kind renders its own step composable with that child's content.
        when (val child = it.instance) {
            is UiaRouter.Wrapper.PasswordChild -> UiaPassword(child.content)
            is UiaRouter.Wrapper.SsoChild -> UiaSso(child.content)
            is UiaRouter.Wrapper.RegistrationTokenChild -> UiaRegistrationToken(child.content)
        }
    }
}
