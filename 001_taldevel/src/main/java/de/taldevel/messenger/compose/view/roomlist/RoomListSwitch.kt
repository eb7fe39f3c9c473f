/*
 * Renders the room-list area by mapping the active child of the main view model's room-list router
 * stack to its screen composable. Decompose's Children hosts that stack and cross-fades when the
 * top child changes. Each branch takes the view model carried by the wrapper and passes it to the
 * matching screen. Only the user settings screen also gets the main view model. The None wrapper
 * shows an empty Box.
 */
package de.taldevel.messenger.compose.view.roomlist

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.arkivanov.decompose.Child
import com.arkivanov.decompose.extensions.compose.stack.Children
import com.arkivanov.decompose.extensions.compose.stack.animation.fade
import com.arkivanov.decompose.extensions.compose.stack.animation.stackAnimation
import de.taldevel.messenger.compose.view.roomlist.create.CreateNewChat
import de.taldevel.messenger.compose.view.roomlist.create.CreateNewGroup
import de.taldevel.messenger.compose.view.roomlist.search.SearchGroup
import de.taldevel.messenger.compose.view.settings.AccountsOverview
import de.taldevel.messenger.compose.view.settings.AppInfo
import de.taldevel.messenger.compose.view.settings.AppearanceSettings
import de.taldevel.messenger.compose.view.settings.BlockedContactsSettings
import de.taldevel.messenger.compose.view.settings.DevicesSettings
import de.taldevel.messenger.compose.view.settings.NotificationsSettings
import de.taldevel.messenger.compose.view.settings.PrivacySettings
import de.taldevel.messenger.compose.view.settings.ProfileSettings
import de.taldevel.messenger.compose.view.settings.UserSettings
import de.taldevel.trixnity.messenger.viewmodel.MainViewModel
import de.taldevel.trixnity.messenger.viewmodel.roomlist.RoomListRouter

@Composable
fun RoomListSwitch(mainViewModel: MainViewModel) {
    // Children observes roomListRouterStack, so each push or pop on the router recomposes this
    // block with the new active child, and stackAnimation(fade()) blends the outgoing and incoming
    // screens instead of switching abruptly.
    Children(stack = mainViewModel.roomListRouterStack, animation = stackAnimation(fade())) {
        // The child instance is a RoomListRouter.Wrapper subtype chosen by the router. Any new
        // wrapper type needs its own branch here to get a screen, and its view model must come
        // from the wrapper.
        when (val wrapper = it.instance) {
            is RoomListRouter.Wrapper.List ->
                RoomListContainer(wrapper.viewModel)

            is RoomListRouter.Wrapper.CreateNewChat ->
                CreateNewChat(wrapper.viewModel)

            is RoomListRouter.Wrapper.CreateNewGroup ->
                CreateNewGroup(wrapper.viewModel)

            is RoomListRouter.Wrapper.SearchGroup -> SearchGroup(
                wrapper.viewModel
            )

            is RoomListRouter.Wrapper.UserSettings ->
                UserSettings(wrapper.viewModel, mainViewModel)

            is RoomListRouter.Wrapper.DevicesSettings ->
                DevicesSettings(wrapper.viewModel)

            is RoomListRouter.Wrapper.Profile ->
                ProfileSettings(wrapper.viewModel)

            is RoomListRouter.Wrapper.NotificationsSettings ->
                NotificationsSettings(wrapper.viewModel)

            is RoomListRouter.Wrapper.PrivacySettings ->
                PrivacySettings(wrapper.viewModel)

            is RoomListRouter.Wrapper.AppearanceSettings ->
                AppearanceSettings(wrapper.viewModel)

            is RoomListRouter.Wrapper.BlockedContactsSettings ->
                BlockedContactsSettings(wrapper.viewModel)

            is RoomListRouter.Wrapper.AppInfo ->
                AppInfo(wrapper.viewModel)

            is RoomListRouter.Wrapper.AccountsOverview ->
                AccountsOverview(wrapper.viewModel)

            is RoomListRouter.Wrapper.None ->
                Box(Modifier, Alignment.TopStart) {
                }
        }
    }
}
