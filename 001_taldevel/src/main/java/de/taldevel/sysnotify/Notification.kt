package de.taldevel.sysnotify

/**
 * Notification for display in a system notification center.
 * @param title the title of the notification
 * @param description the description of the notification
 * @param icon the icon for the notification
 * @param userData additional notification data
 * @param dismissible whether the notification can manually be dismissed by the user
 * @param priority the priority of the notification
 */
data class Notification(val title: String? = null, val description: String? = null, val icon: NotificationIcon? = null, val userData: String? = null, val dismissible: Boolean = true, val priority: NotificationPriority = NotificationPriority.DEFAULT)
