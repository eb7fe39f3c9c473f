/*
 * Lays out the add-members part of room settings. A container pins the add-members view to the
 * right edge at full height, and that view is fetched from DI and built from the view model. A
 * column helper shows the users picked so far as a grid of avatars, read from the view model's
 * groupUsers flow. Each user can be removed through removeUserFromGroup: on mobile by tapping the
 * whole tile, elsewhere only through the small close icon.
 */
package de.taldevel.messenger.compose.view.room.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.buttonPointerModifier
import de.taldevel.messenger.compose.view.common.Avatar
import de.taldevel.messenger.compose.view.common.VerticalGrid
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.isMobile
import de.taldevel.messenger.compose.view.platform
import de.taldevel.trixnity.messenger.viewmodel.room.settings.AddMembersViewModel

@Composable
fun AddMembersContainer(model: AddMembersViewModel) {
    // The outer box spans the full width so that the inner box has room to align against its end.
    Box(Modifier.fillMaxWidth()) {
        // The inner box takes the full height and sits at CenterEnd, so the add-members view hugs
        // the right edge.
        Box(Modifier.fillMaxHeight().align(Alignment.CenterEnd)) {
            AddMembersToRoom(model)
        }
    }
}

@Composable
fun AddMembersToRoom(addMembersViewModel: AddMembersViewModel) {
    // The view implementation is resolved from DI on each composition and receives the same view
    // model, so the concrete layout is decided by whatever DI provides.
    val addMembersToRoomView = DI.get<AddMembersToRoomView>()
    addMembersToRoomView.create(addMembersViewModel)
}

@Composable
fun ColumnScope.UsersInGroup(addMembersViewModel: AddMembersViewModel) {
    val i18n = DI.get<I18nView>()
    val mobile = isMobile(platform.current)
    // collectAsState recomposes this block whenever the flow emits a new list, so removals show up
    // immediately.
    val groupUsers by addMembersViewModel.groupUsers.collectAsState()
    // An empty list draws nothing, not even the divider.
    if (groupUsers.isNotEmpty()) {
        Box(Modifier.padding(horizontal = 10.dp, vertical = 20.dp)) {
            VerticalGrid(
                spacing = 10.dp,
            ) {
                groupUsers.forEach { user ->
                    Column(
                        Modifier
                            .requiredWidth(60.dp)
                            .then(
                                if (mobile) Modifier.clickable {
                                    addMembersViewModel.removeUserFromGroup(
                                        user
                                    )
                                } else Modifier
                            ),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The overlay places a 15 dp round close icon at the avatar's bottom-end
                        // corner, which removes the user on click on every platform.
                        Avatar(
                            user.image, user.initials,
                            overlayAvatar = {
                                Icon(
                                    imageVector = Icons.Default.Close,
                                    contentDescription = i18n.commonRemove(),
                                    modifier = Modifier
                                        .align(Alignment.BottomEnd)
                                        .clip(CircleShape)
                                        .size(15.dp)
                                        .clickable {
                                            addMembersViewModel.removeUserFromGroup(
                                                user
                                            )
                                        }
                                        .buttonPointerModifier()
                                )
                            }
                        )
                        // Names may wrap to at most two lines within the fixed 60 dp tile width.
                        Text(user.displayName, maxLines = 2, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        }
        // Shown only together with the grid, separating the picked users from the content that
        // follows.
        HorizontalDivider(
            Modifier.fillMaxWidth().width(1.dp).padding(horizontal = 10.dp)
        )
    }
}
