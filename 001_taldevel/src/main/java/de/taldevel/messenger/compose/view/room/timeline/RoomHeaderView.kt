/*
 * Draws the header row shown above a room's timeline. RoomHeader does not build the row itself; it
 * looks up a RoomHeaderView through get and delegates to it, with RoomHeaderViewImpl as the
 * implementation shown here. The implementation collects the room name and image as Compose state,
 * so the row recomposes when either changes. The name feeds both the avatar initials and the
 * title. The optional back and settings buttons call back and showSettings on the same view model.
 */
package de.taldevel.messenger.compose.view.room.timeline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.common.Avatar
import de.taldevel.messenger.compose.view.common.UserState
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.components
import de.taldevel.messenger.compose.view.theme.components.ThemedIconButton
import de.taldevel.messenger.compose.view.theme.messengerDpConstants
import de.taldevel.trixnity.messenger.viewmodel.initialsOf
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.RoomHeaderViewModel

interface RoomHeaderView {
    @Composable
    fun create(
        roomHeaderViewModel: RoomHeaderViewModel,
        showSettingsButton: Boolean,
        showBackButton: Boolean,
    )
}

/**
 * Resolves the RoomHeaderView on every composition and passes all three arguments through
 * unchanged, so callers depend only on the interface.
 */
@Composable
fun RoomHeader(roomHeaderViewModel: RoomHeaderViewModel, showSettingsButton: Boolean, showBackButton: Boolean) =
    get<RoomHeaderView>().create(roomHeaderViewModel, showSettingsButton, showBackButton)

/** Back button, avatar and name of the room, the other user's state in a direct room, settings button. */
class RoomHeaderViewImpl : RoomHeaderView {
    @Composable
    override fun create(roomHeaderViewModel: RoomHeaderViewModel, showSettingsButton: Boolean, showBackButton: Boolean) {
        val i18n = get<I18nView>()
        // The name is collected once and used twice: initialsOf(name) gives the avatar its
        // fallback letters, and the Text shows it in full.
        val name = roomHeaderViewModel.roomName.collectAsState().value
        Row(
            Modifier.fillMaxWidth().padding(MaterialTheme.messengerDpConstants.small),
            horizontalArrangement = Arrangement.spacedBy(MaterialTheme.messengerDpConstants.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back button appears only when showBackButton is true, and it calls the same back
            // that RoomContent's BackHandler uses for the system back gesture.
            if (showBackButton) ThemedIconButton(roomHeaderViewModel::back, style = MaterialTheme.components.backButtonStyle) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, i18n.commonBack())
            }
            Avatar(roomHeaderViewModel.roomImage.collectAsState().value, initialsOf(name), size = 36.dp)
            // weight(1f) gives the title all width left after the avatar, user state and buttons,
            // which keeps the settings button at the far end; a long name is cut to one line with
            // an ellipsis.
            Text(
                name,
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            UserState(roomHeaderViewModel.otherUserTrustLevel, roomHeaderViewModel.isOtherUserBlocked)
            // Unlike the back button, the settings button passes no style and so takes
            // ThemedIconButton's default appearance.
            if (showSettingsButton) ThemedIconButton(roomHeaderViewModel::showSettings) {
                Icon(Icons.Default.Settings, i18n.roomSettings())
            }
        }
    }
}
