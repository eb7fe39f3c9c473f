/*
 * Renders one room-list row as a lazy-list item. It collects the selected room id plus the room's
 * name, invite and knock state, and these decide whether the row reacts to hover and taps and
 * which background and content colors it uses. A completed tap emits press and release
 * interactions for the indication and then asks the list view model to select this room. Each row
 * is followed by a divider.
 */
package de.taldevel.messenger.compose.view.roomlist.room

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.spring
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.buttonPointerModifier
import de.taldevel.messenger.compose.view.theme.components
import de.taldevel.trixnity.messenger.viewmodel.roomlist.RoomListElementViewModel
import de.taldevel.trixnity.messenger.viewmodel.roomlist.RoomListViewModel
import net.alvetra.trixnity.core.model.RoomId

class RoomListElementContainerViewImpl : RoomListElementContainerView {
    @Composable
    override fun LazyItemScope.create(
        roomId: RoomId,
        roomListViewModel: RoomListViewModel,
        roomListElementViewModel: RoomListElementViewModel,
    ) {
        // Every flow starts from null via collectAsState(null), so a row whose name or invite
        // state has not yet arrived counts as unknown rather than as false.
        val selected = roomListViewModel.selectedRoomId.collectAsState(null).value
        val name = roomListElementViewModel.roomName.collectAsState(null).value
        val isInvite = roomListElementViewModel.isInvite.collectAsState(null).value
        val interactionSource = remember { MutableInteractionSource() }
        // Hover needs a known name and no confirmed invite or knock, so a null invite or knock
        // state still allows hover, while tapping (below) also needs the invite state to be known.
        val hoverable = name != null && isInvite != true && roomListElementViewModel.isKnock.collectAsState(null).value != true
        // Animates only position changes within the list, with a medium-low stiffness spring that
        // settles at whole-pixel offsets.
        val animateItemModifier = Modifier.animateItem(
            placementSpec = spring(
                stiffness = Spring.StiffnessMediumLow,
                visibilityThreshold = IntOffset.VisibilityThreshold,
            )
        )
        Box(
            modifier = animateItemModifier
                .indication(interactionSource, LocalIndication.current)
                .hoverable(interactionSource, hoverable)
                .pointerInput(name, roomId, isInvite) {
                    // No tap handling until the name and invite state are known, and none at all
                    // for invites; knocks are not excluded here, unlike for hover.
                    if (name == null || isInvite == null || isInvite == true) return@pointerInput
                    // tryAwaitRelease returns false when the gesture is cancelled, and then only
                    // the release is emitted and no room is selected.
                    detectTapGestures(
                        onPress = {
                            // forward the press to the interaction source so the indication is shown
                            val press = PressInteraction.Press(it)
                            interactionSource.emit(press)
                            val released = tryAwaitRelease()
                            interactionSource.emit(PressInteraction.Release(press))
                            if (released) roomListViewModel.selectRoom(roomId)
                        },
                    )
                }
                .background(
                    when (roomId) {
                        // when compares roomId with the collected selection, so a null selection
                        // highlights no row.
                        selected -> MaterialTheme.components.roomListSelection.color
                        else -> Color.Unspecified
                    }
                )
                .buttonPointerModifier(isInvite == null || isInvite == false),
            contentAlignment = Alignment.TopStart,
        ) {
            // Uses the same selection check as the background so the selected row's content color
            // matches its highlight.
            val contentColor = when (roomId) {
                selected -> MaterialTheme.components.roomListSelection.contentColor
                else -> LocalContentColor.current
            }
            // RoomListElement reads LocalContentColor, so it inherits the selection color without
            // taking it as a parameter.
            CompositionLocalProvider(
                LocalContentColor provides contentColor,
            ) {
               RoomListElement(roomListViewModel, roomListElementViewModel)
            }
        }
        // Every row, including the last, gets its own divider, inset by 10 dp on both sides.
        HorizontalDivider(
            modifier = Modifier.fillMaxWidth().width(1.dp)
                .padding(horizontal = 10.dp)
        )
    }
}
