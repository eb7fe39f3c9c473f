/*
 * A notification handler that does nothing: it reports no permissions and an empty capability
 * mask, returns the shared invalid handle from create, push and update, and ignores pop.
 */
package de.taldevel.sysnotify

/**
 * A noop notification handler
 */
object NoopNotificationHandler : NotificationHandler {
    override val hasPermissions: Boolean = false
    override val name: String = "NOOP"
    override val id: String = "no.op.noop"
    override val platform: NotificationPlatform = NotificationPlatform.UNKNOWN
    override val capabilities: NotificationCapabilities = NotificationCapabilities(0u)
    override val priority: NotificationPriority = NotificationPriority.DEFAULT

    override fun create(notification: Notification): NotificationHandle = InvalidNotificationHandle
    override suspend fun push(notification: Notification): NotificationHandle = InvalidNotificationHandle
    /**
     * The handle passed in is discarded too, so callers always get the invalid handle back.
     */
    override suspend fun update(handle: NotificationHandle, notification: Notification): NotificationHandle = InvalidNotificationHandle

    override suspend fun pop(handle: NotificationHandle) { }
}
