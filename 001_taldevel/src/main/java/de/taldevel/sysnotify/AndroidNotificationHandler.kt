package de.taldevel.sysnotify

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.graphics.drawable.IconCompat

/**
 * Notification handler for android. Handles notifications for one channel.
 * @param name human-readable name
 * @param id unique domain identifying this handler
 * @param priority priority for the notifications
 * @param contextGetter the current context getter, for accessing the notification manager
 * @param activityGetter the current activity getter, for requesting permissions
 * @param activationIntent intent for activating the app from a notification activity
 * @param permissionCallback callback that is called when requesting permissions
 */
class AndroidNotificationHandler(override val name: String, override val id: String, override val priority: NotificationPriority, internal val contextGetter: () -> Context, internal var activityGetter: () -> Activity?, private val activationIntent: (Context, Notification) -> Intent, internal var permissionCallback: (Activity, Boolean) -> Unit) : NotificationHandler {
    /**
     * The manager is looked up again on each access, so it always uses the context returned by
     * contextGetter at that moment.
     */
    internal val manager get() = NotificationManagerCompat.from(contextGetter.invoke())

    /**
     * The channel is created while the handler is constructed, so it exists before any
     * notification is built with this id.
     */
    internal val channel: NotificationChannel = NotificationChannel(id, name, priority.getNativeImportance()).also(manager::createNotificationChannel)

    override val platform: NotificationPlatform = NotificationPlatform.ANDROID

    override val capabilities: NotificationCapabilities = NotificationCapabilities(NotificationCapabilities.ALL)

    override fun close() {
        manager.deleteNotificationChannel(id)
    }

    override val hasPermissions: Boolean
        get() = hasNotificationPermissions(contextGetter.invoke())

    override suspend fun requestPermissions() {
        if (hasPermissions) return

        val activity = activityGetter.invoke()
                ?: throw IllegalArgumentException("No current activity set")

        // The runtime permission exists only from API 33, so older versions are never prompted.
        // The result is delivered to the activity under PERMISSION_REQUEST_CODE and is not awaited
        // here.
        if (Build.VERSION.SDK_INT >= 33) ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), PERMISSION_REQUEST_CODE)
    }

    internal fun createImpl(notification: Notification, handle: AndroidNotificationHandle = AndroidNotificationHandle(), callback: (NotificationCompat.Builder) -> Unit = {}): AndroidNotificationHandle {
        val context = contextGetter.invoke()

        val builder = NotificationCompat.Builder(context, id)

        builder.setContentTitle(notification.title ?: name)
        builder.setContentText(notification.description)
        builder.priority = notification.priority.getNativePriority()
        // A non-dismissible notification is marked ongoing, so the user cannot swipe it away.
        builder.setOngoing(!notification.dismissible)
        builder.setAutoCancel(true)

        // A supplied icon is used as both the small and the large icon. Otherwise the bundled
        // drawable is used, because Android needs a small icon.
        notification.icon?.let { icon ->
            val bitmap = icon.toBitmap()
            builder.setSmallIcon(IconCompat.createWithBitmap(bitmap))
            builder.setLargeIcon(bitmap)
        } ?: builder.setSmallIcon(R.drawable.ic_notification)

        // Each notification's request code is its id, so intents that compare equal still get a
        // PendingIntent of their own, which FLAG_UPDATE_CURRENT updates on each rebuild.
        builder.setContentIntent(PendingIntent.getActivity(context, handle.hashCode(), activationIntent.invoke(context, notification), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

        callback(builder)

        handle.value = builder.build()

        return handle
    }

    override fun create(notification: Notification): NotificationHandle {
        return createImpl(notification)
    }

    override suspend fun push(notification: Notification): NotificationHandle {
        // Without permission, a fresh handle is returned that was never posted.
        if (!hasPermissions) return AndroidNotificationHandle()

        val handle = createImpl(notification)

        // The notification id is the handle's hashCode, which comes from its tag. Later updates
        // and pops find the notification through this id.
        manager.notify(handle.hashCode(), handle.value ?: throw IllegalArgumentException("Invalid notification handle"))

        return handle
    }

    override suspend fun update(handle: NotificationHandle, notification: Notification): NotificationHandle {
        if (!hasPermissions) return handle

        if (handle !is AndroidNotificationHandle) throw IllegalArgumentException("Handle is not an android notification handle")
        // Rebuilding into the same handle keeps its tag, so notify below replaces the shown
        // notification instead of adding one.
        val newHandle = createImpl(notification, handle)

        manager.notify(newHandle.hashCode(), newHandle.value ?: throw IllegalArgumentException("Invalid notification handle"))

        return newHandle
    }

    override suspend fun pop(handle: NotificationHandle) {
        if (!hasPermissions) return

        if (handle !is AndroidNotificationHandle) throw IllegalArgumentException("Handle is not an android notification handle")
        manager.cancel(handle.hashCode())
    }

    companion object {
        /**
         * The request code must fit in the lower 16 bits; 0xBEEF is 48879, which is below 65536.
         */
        const val PERMISSION_REQUEST_CODE = 0xBEEF
    }
}
