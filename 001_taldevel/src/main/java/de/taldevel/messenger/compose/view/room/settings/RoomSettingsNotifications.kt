/*
 * Entry point for a room's notification settings: it takes the RoomSettingsNotificationsView from
 * DI and passes it the view model, so the drawing is done by whichever implementation DI supplies.
 */
package de.taldevel.messenger.compose.view.room.settings

import androidx.compose.runtime.Composable

import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.room.settings.RoomSettingsNotificationsViewModel

@Composable
fun RoomSettingsNotifications(roomSettingsNotificationsViewModel: RoomSettingsNotificationsViewModel) {
    val view: RoomSettingsNotificationsView = DI.get()
    view.create(
        roomSettingsNotificationsViewModel = roomSettingsNotificationsViewModel,
    )
}
