package de.taldevel.sysnotify

/**
 * Notification priority
 *
 * You can't rely on this information when building a notification, because
 * different implementations of [NotificationHandler] will do different things. We
 * offer this information to give hints when dealing with notifications in an
 * unsafe manner.
 */
public enum class NotificationPriority {

    /**
     * The system generally does not have a sound or visual impact when posting the notification
     * on the status bar or the Always-on-display.
     */
    LOW,

    /**
     * Platform-dependent: The notification generally has a sound or vibration when the notification
     * appears, or the notification generally appears on screen as a floating notification.
     */
    DEFAULT,

    /**
     * The notification generally has a sound or vibration when the notification appears, or the
     * notification generally appears on screen as a floating notification.
     */
    HIGH,
}
