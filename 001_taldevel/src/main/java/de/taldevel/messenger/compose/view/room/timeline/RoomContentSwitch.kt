/*
 * Renders a room's timeline pane from nested Decompose child stacks. The outer stack chooses
 * between a room view and an empty box. Inside the room view, a second stack owned by the timeline
 * view model chooses between the attachment sender and the timeline column. Each stack change
 * cross-fades. A system back press and the header's back button both call the header view model's
 * back.
 */
package de.taldevel.messenger.compose.view.room.timeline

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.arkivanov.decompose.extensions.compose.stack.Children
import com.arkivanov.decompose.extensions.compose.stack.animation.fade
import com.arkivanov.decompose.extensions.compose.stack.animation.stackAnimation
import com.arkivanov.decompose.router.stack.ChildStack
import com.arkivanov.decompose.value.Value
import de.taldevel.messenger.compose.view.theme.components
import de.taldevel.messenger.compose.view.theme.components.ThemedSurface
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.TimelineRouter
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.TimelineViewModel

@Composable
fun RoomContentSwitch(
    stack: Value<ChildStack<*, TimelineRouter.Wrapper>>,
    showSettingsButton: Boolean,
    showBackButton: Boolean
) {
    // Children composes only the active child of the stack, and fade animates between the old and
    // new child whenever the router changes it.
    Children(stack, animation = stackAnimation(fade())) {
        // The None child draws an empty box, so the pane stays blank while no room is open.
        when (val instance = it.instance) {
            is TimelineRouter.Wrapper.View -> RoomContent(
                instance.viewModel,
                showSettingsButton = showSettingsButton,
                showBackButton = showBackButton
            )

            is TimelineRouter.Wrapper.None -> Box(
                contentAlignment = Alignment.TopStart
            ) {
            }
        }
    }
}

@Composable
internal fun RoomContent(
    timelineViewModel: TimelineViewModel, showSettingsButton: Boolean, showBackButton: Boolean
) {
    // BackHandler is active only while RoomContent is composed, so back presses are intercepted
    // only when a room is showing.
    BackHandler { timelineViewModel.roomHeaderViewModel.back() }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        RoomHeader(timelineViewModel.roomHeaderViewModel, showSettingsButton, showBackButton)
        ThemedSurface(style = MaterialTheme.components.timeline) { AttachmentTimelineSwitch(timelineViewModel) }
    }
}

@Composable
internal fun AttachmentTimelineSwitch(timelineViewModel: TimelineViewModel) {
    // While the attachment stack's active child is View, SendAttachment replaces the whole
    // timeline column, including the input area, until the stack returns to None.
    Children(
        timelineViewModel.sendAttachmentStack,
        animation = stackAnimation(fade())
    ) {
        when (val instance = it.instance) {
            is TimelineViewModel.Wrapper.View -> SendAttachment(instance.viewModel)
            is TimelineViewModel.Wrapper.None -> {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // The with block puts the timeline view model's members in scope so
                    // inputAreaViewModel resolves on it; timeline, typing indicator and input are
                    // stacked top to bottom.
                    with(timelineViewModel) {
                        Timeline(timelineViewModel)
                        TypingIndicator(timelineViewModel)
                        InputArea(inputAreaViewModel)
                    }
                }
            }
        }
    }
}
