package de.taldevel.sysnotify

/**
 * The main notification interface.
 *
 * A [NotificationHandler] enables the creation and destruction of [notifications][Notification].
 * Notifications are written to the systems notification manager and the associated handle
 * is returned. The handle can be canceled later to remove the notification.
 */
@Suppress("SpellCheckingInspection")
public interface NotificationHandler : AutoCloseable {

    /**
     * A descriptive name for the system notification manager, e.g. 'Android Notifications'
     */
    public val name: String

    /**
     * Identifier for the system notification manager, e.g. 'android'.
     */
    public val id: String

    /**
     * 'platform' identifies the operating system for a notification manager.
     */
    public val platform: NotificationPlatform

    /**
     * Describes the priority of notifications for this system notification manager.
     *
     * You should always fallback to the [platform] if you want to display/compare
     * priorities different manager.
     */
    public val priority: NotificationPriority

    /**
     * Check if the notfication manager has permissions to write to the underlying system
     * notification manager.
     */
    public val hasPermissions: Boolean

    /**
     * Request permissions to write notifications.
     *
     * Should be called when launching the application.
     */
    public suspend fun requestPermissions() {}

    /**
     * Create a new notification.
     *
     * The id is not guaranteed to be unique. Notifications with different identifiers can still
     * refer to the same notification. Please use the appropriate accessors on the handle to check
     * (e.g. [hashCode][NotificationHandle.hashCode] or [toString][NotificationHandle.toString]).
     *
     * @param notification Notification to show.
     * @return A handle that can be popped from the notification manager.
     */
    public fun create(notification: Notification): NotificationHandle

    /**
     * Remove an existing notification.
     *
     * @param handle The handle that should be removed from the system notification manager.
     */
    public suspend fun pop(handle: NotificationHandle)

    /**
     * Create a new notification and push it to the system manager.
     *
     * @return A handle that can be popped from the notification manager.
     */
    public suspend fun push(notification: Notification): NotificationHandle

    /**
     * Update an existing notification.
     *
     * By default the notification is removed first and then
     * replaced by the new one.
     *
     * @param handle The handle that is associated with the notification that should be replaced.
     * @param notification The new notification.
     * @return A handle that can be popped from the notification manager.
     */
    public suspend fun update(handle: NotificationHandle, notification: Notification): NotificationHandle {
        // The old notification is removed before the new one is pushed. If push throws, the old
        // one stays removed and the caller gets no handle.
        pop(handle)
        // The returned handle is new. Callers must pop this handle later, not the one passed in.
        return push(notification)
    }

    /**
     * Clear all 'active' notifications that are managed by this notification manager.
     */
    public suspend fun clearAll() {}

    /**
     * Provide information on the [NotificationCapabilities] that are support by this
     * [NotificationHandler]: an object describing which features are supported.
     */
    public val capabilities: NotificationCapabilities

    /**
     * Close the manager and free underlying handles.
     */
    override fun close() {}

    /**
     * This empty companion gives extension functions a place to attach as
     * NotificationHandler.Companion members.
     */
    public companion object
}
