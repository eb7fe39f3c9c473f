package de.taldevel.sysnotify

/**
 * Handle that references nothing
 */
object InvalidNotificationHandle : NotificationHandle
