package de.taldevel.sysnotify

/**
 * Handle for one specific notification. Used for controlling the notification.
 */
interface NotificationHandle {
    /**
     * Notification related extension methods
     */
    companion object {
    }
}
