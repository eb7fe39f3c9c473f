/*
 * Maps each settings menu entry straight onto one RoomListRouter navigation call, so the router
 * alone decides where each screen appears. The implementation keeps no state of its own.
 */
package de.taldevel.trixnity.messenger.viewmodel.settings

import de.taldevel.trixnity.messenger.viewmodel.ViewModelContext
import de.taldevel.trixnity.messenger.viewmodel.roomlist.RoomListRouter

/** The settings menu: each entry opens its screen on the room-list pane. */
interface UserSettingsViewModel {
    fun showProfile()
    fun showAccounts()
    fun showDevices()
    fun showNotifications()
    fun showPrivacy()
    fun showAppearance()
    fun showBlockedContacts()
    fun showAppInfo()
    fun close()
}

class UserSettingsViewModelImpl(
    private val viewModelContext: ViewModelContext,
    private val router: RoomListRouter,
) : UserSettingsViewModel {
    override fun showProfile() = router.showProfile()
    override fun showAccounts() = router.showAccountsOverview()
    override fun showDevices() = router.showDevicesSettings()
    override fun showNotifications() = router.showNotificationsSettings()
    override fun showPrivacy() = router.showPrivacySettings()
    override fun showAppearance() = router.showAppearanceSettings()
    override fun showBlockedContacts() = router.showBlockedContactsSettings()
    override fun showAppInfo() = router.showAppInfo()
    /**
     * Leaving the menu also goes through the router, so it follows the same navigation rules as
     * the entries.
     */
    override fun close() = router.close()
}
