package de.taldevel.sysnotify

import java.util.UUID

/**
 * Handle for one specific notification.
 *
 * @param tag the tag for the notification
 * @param value the notification
 */
class AndroidNotificationHandle(val tag: String = UUID.randomUUID().toString(), var value: android.app.Notification? = null) : NotificationHandle {
    /**
     * Equality depends on the tag alone, so a handle whose notification was rebuilt still equals
     * the original.
     */
    override fun equals(other: Any?): Boolean {
        return other is AndroidNotificationHandle && tag == other.tag
    }

    override fun hashCode(): Int {
        return tag.hashCode()
    }

    override fun toString(): String {
        return tag
    }
}
