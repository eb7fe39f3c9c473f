/*
 * Shows the extras pane by mapping each entry of a Decompose child stack to its screen, with a
 * fade between entries when the stack changes; the stack's size and the single-pane flag shape how
 * the settings and metadata screens are drawn.
 */
package de.taldevel.messenger.compose.view.room.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.arkivanov.decompose.extensions.compose.stack.Children
import com.arkivanov.decompose.extensions.compose.stack.animation.fade
import com.arkivanov.decompose.extensions.compose.stack.animation.stackAnimation
import com.arkivanov.decompose.router.stack.ChildStack
import com.arkivanov.decompose.value.Value
import de.taldevel.trixnity.messenger.viewmodel.room.settings.ExtrasRouter

@Composable
internal fun ExtrasPaneContentSwitch(
    stack: Value<ChildStack<*, ExtrasRouter.Wrapper>>,
    isSinglePane: Boolean,
) {
    // Children draws the active entry of the stack and fades between entries when it changes.
    Children(
        stack = stack,
        animation = stackAnimation(
            fade()
        ),
    ) {
        // This reads the whole stack, not this child: one or two entries give true, three or more
        // give false.
        val isTopLevel = stack.value.items.size <= 2
        // None draws an empty Box, so the pane is blank.
        when (val instance = it.instance) {
            is ExtrasRouter.Wrapper.RoomSettings -> RoomSettingsContainer(instance.viewModel, isSinglePane)
            is ExtrasRouter.Wrapper.AddMember -> AddMembersContainer(instance.viewModel)
            is ExtrasRouter.Wrapper.ExportRoom -> ExportRoomContainer(instance.viewModel)
            is ExtrasRouter.Wrapper.UserProfile -> UserProfileContainer(instance.viewModel)

            is ExtrasRouter.Wrapper.TimelineElementMetadata -> TimelineElementMetadata(
                instance.viewModel,
                isTopLevel,
                isSinglePane
            )

            is ExtrasRouter.Wrapper.None -> Box(contentAlignment = Alignment.TopStart) {}
        }
    }
}
