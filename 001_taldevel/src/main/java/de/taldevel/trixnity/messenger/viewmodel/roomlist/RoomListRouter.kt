/*
 * Drives the stack of screens in the room-list pane with Decompose. Each show call pushes a new
 * Config whose function builds the screen's view model in the child's own context. The list Config
 * is made once and stays at the bottom, so close can pop down to it by identity. Screens opened
 * from here get the router itself, close or back as their way out. That choice decides whether
 * leaving them returns to the list or goes one level down.
 */
package de.taldevel.trixnity.messenger.viewmodel.roomlist

import com.arkivanov.decompose.router.stack.ChildStack
import com.arkivanov.decompose.router.stack.StackNavigation
import com.arkivanov.decompose.router.stack.childStack
import com.arkivanov.decompose.value.Value
import de.taldevel.trixnity.messenger.util.popWhile
import de.taldevel.trixnity.messenger.util.push
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContext
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContextImpl
import de.taldevel.trixnity.messenger.viewmodel.settings.AccountsOverviewViewModel
import de.taldevel.trixnity.messenger.viewmodel.settings.AccountsOverviewViewModelImpl
import de.taldevel.trixnity.messenger.viewmodel.settings.AppInfoViewModel
import de.taldevel.trixnity.messenger.viewmodel.settings.AppInfoViewModelImpl
import de.taldevel.trixnity.messenger.viewmodel.settings.AppearanceSettingsViewModel
import de.taldevel.trixnity.messenger.viewmodel.settings.AppearanceSettingsViewModelImpl
import de.taldevel.trixnity.messenger.viewmodel.settings.BlockedContactsSettingsViewModel
import de.taldevel.trixnity.messenger.viewmodel.settings.BlockedContactsSettingsViewModelImpl
import de.taldevel.trixnity.messenger.viewmodel.settings.DevicesSettingsViewModel
import de.taldevel.trixnity.messenger.viewmodel.settings.DevicesSettingsViewModelImpl
import de.taldevel.trixnity.messenger.viewmodel.settings.NotificationSettingsAllAccountsViewModel
import de.taldevel.trixnity.messenger.viewmodel.settings.NotificationSettingsAllAccountsViewModelImpl
import de.taldevel.trixnity.messenger.viewmodel.settings.PrivacySettingsViewModel
import de.taldevel.trixnity.messenger.viewmodel.settings.PrivacySettingsViewModelImpl
import de.taldevel.trixnity.messenger.viewmodel.settings.ProfileViewModel
import de.taldevel.trixnity.messenger.viewmodel.settings.ProfileViewModelImpl
import de.taldevel.trixnity.messenger.viewmodel.settings.UserSettingsViewModel
import de.taldevel.trixnity.messenger.viewmodel.settings.UserSettingsViewModelImpl
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId

/**
 * The screens of the room-list pane: the list itself at the bottom of [stack], the screens opened from
 * it (new chat or group, group search, the settings) on top; [close] goes back to the list.
 */
class RoomListRouter(
    private val viewModelContext: ViewModelContext,
    private val onRoomSelected: (UserId, RoomId) -> Unit,
    val onVerifyAccount: (UserId) -> Unit,
) {
    /**
     * What a child of the stack holds, one class per screen, so the view can pick what to draw by
     * type.
     */
    sealed interface Wrapper {
        class List(val viewModel: RoomListViewModel) : Wrapper
        class CreateNewChat(val viewModel: CreateNewChatViewModel) : Wrapper
        class CreateNewGroup(val viewModel: CreateNewGroupViewModel) : Wrapper
        class SearchGroup(val viewModel: SearchGroupViewModel) : Wrapper
        class UserSettings(val viewModel: UserSettingsViewModel) : Wrapper
        class DevicesSettings(val viewModel: DevicesSettingsViewModel) : Wrapper
        class Profile(val viewModel: ProfileViewModel) : Wrapper
        class NotificationsSettings(val viewModel: NotificationSettingsAllAccountsViewModel) : Wrapper
        class PrivacySettings(val viewModel: PrivacySettingsViewModel) : Wrapper
        class AppearanceSettings(val viewModel: AppearanceSettingsViewModel) : Wrapper
        class BlockedContactsSettings(val viewModel: BlockedContactsSettingsViewModel) : Wrapper
        class AppInfo(val viewModel: AppInfoViewModel) : Wrapper
        class AccountsOverview(val viewModel: AccountsOverviewViewModel) : Wrapper
        data object None : Wrapper
    }

    /** A screen, told apart by identity; it builds its view model in its own child context. */
    private class Config(val create: (ViewModelContext) -> Wrapper)

    /**
     * Every push and pop of the stack goes through this navigation.
     */
    private val navigation = StackNavigation<Config>()
    /**
     * The single list entry; close compares against this instance, so it must stay the same
     * object.
     */
    private val list = Config { Wrapper.List(RoomListViewModelImpl(it, this, onRoomSelected)) }

    /**
     * No serializer is passed, so Config needs none. Each child gets a ViewModelContextImpl around
     * its component context that shares the router's di.
     */
    val stack: Value<ChildStack<*, Wrapper>> = viewModelContext.childStack(
        source = navigation,
        serializer = null,
        initialConfiguration = list,
        key = "roomList",
        childFactory = { config, componentContext ->
            config.create(ViewModelContextImpl(componentContext, viewModelContext.di))
        },
    )

    /**
     * A fresh Config per call, so opening the same screen twice gives two entries that identity
     * tells apart.
     */
    private fun show(create: (ViewModelContext) -> Wrapper) = navigation.push(Config(create))

    /** Back to the room list. */
    fun close() = navigation.popWhile({ it !== list })

    /** Back to the screen below, e.g. from a settings screen to the settings menu. */
    fun back() = stack.value.active.configuration.let { top -> navigation.popWhile({ it === top }) }

    /**
     * The chat screen gets the router itself: its close after a chat is made, its group and search
     * entries to open those screens.
     */
    fun showCreateNewChat(userId: UserId) =
        show { Wrapper.CreateNewChat(CreateNewChatViewModelImpl(it, userId, this, onRoomSelected)) }

    /**
     * close is the way out, so after the group is made or the screen is left, the pane returns to
     * the list, past any new-chat screen below.
     */
    fun showCreateNewGroup(userId: UserId) =
        show { Wrapper.CreateNewGroup(CreateNewGroupViewModelImpl(it, userId, ::close, onRoomSelected)) }

    fun showSearchGroup(userId: UserId) =
        show { Wrapper.SearchGroup(SearchGroupViewModelImpl(it, userId, ::close, onRoomSelected)) }

    /**
     * User settings gets the router to open the settings screens reached from it.
     */
    fun showUserSettings() = show { Wrapper.UserSettings(UserSettingsViewModelImpl(it, this)) }
    /**
     * Settings screens get back, which pops only themselves and returns to the screen under them.
     */
    fun showDevicesSettings() = show { Wrapper.DevicesSettings(DevicesSettingsViewModelImpl(it, ::back)) }
    fun showProfile() = show { Wrapper.Profile(ProfileViewModelImpl(it, ::back)) }
    fun showNotificationsSettings() =
        show { Wrapper.NotificationsSettings(NotificationSettingsAllAccountsViewModelImpl(it, ::back)) }

    fun showPrivacySettings() = show { Wrapper.PrivacySettings(PrivacySettingsViewModelImpl(it, ::back)) }
    fun showAppearanceSettings() = show { Wrapper.AppearanceSettings(AppearanceSettingsViewModelImpl(it, ::back)) }
    fun showBlockedContactsSettings() =
        show { Wrapper.BlockedContactsSettings(BlockedContactsSettingsViewModelImpl(it, ::back)) }

    fun showAppInfo() = show { Wrapper.AppInfo(AppInfoViewModelImpl(it, ::back)) }
    fun showAccountsOverview() = show { Wrapper.AccountsOverview(AccountsOverviewViewModelImpl(it, ::back)) }
}
