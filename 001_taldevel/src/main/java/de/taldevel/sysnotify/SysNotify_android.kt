/*
 * Bridges the platform-neutral notification API to Android: each handler or handle extension first
 * requires the Android implementation, then passes building to createImpl and posting to the
 * handler's manager. Callers get a handler from the companion factory, can bind an activity with
 * withActivity, and forward permission results to handlePermissionRequest, which reports them
 * through the permission callback. Icons convert between Android bitmaps and a flat array of four
 * bytes per pixel, and priorities map to Android importance and priority constants.
 */
package de.taldevel.sysnotify

import android.app.Activity
import android.app.NotificationChannel
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import java.util.UUID

/**
 * Builds the native notification through createImpl without posting it or checking permissions;
 * the callback can adjust the builder, and a random UUID tag is used when none is given.
 */
public fun NotificationHandler.create(
    notification: Notification,
    tag: String = UUID.randomUUID().toString(),
    callback: NotificationCompat.Builder.() -> Unit
): NotificationHandle {
    require(this is AndroidNotificationHandler)
    return createImpl(notification, AndroidNotificationHandle(tag), callback)
}

public fun NotificationHandler.push(
    notification: Notification,
    tag: String = UUID.randomUUID().toString(),
    callback: NotificationCompat.Builder.() -> Unit
): NotificationHandle {
    require(this is AndroidNotificationHandler)
    // Without notification permission nothing is posted and a handle created without a tag is
    // returned, so callers get no exception.
    if (!hasPermissions)
        return AndroidNotificationHandle()

    val handle = createImpl(notification, AndroidNotificationHandle(tag), callback)
    // The handle's hashCode serves as the notification id, and a handle whose value is still null
    // after createImpl throws instead of being posted.
    manager.notify(handle.hashCode(), handle.value ?: throw IllegalArgumentException("Invalid notification handle"))
    return handle
}

public fun NotificationHandler.update(
    handle: NotificationHandle,
    notification: Notification,
    callback: NotificationCompat.Builder.() -> Unit
): NotificationHandle {
    require(this is AndroidNotificationHandler && handle is AndroidNotificationHandle)
    if (!hasPermissions)
        return AndroidNotificationHandle()

    // The caller's existing handle goes back into createImpl, so the rebuilt notification is
    // posted with that handle's hashCode as its id.
    val updated = createImpl(notification, handle, callback)
    manager.notify(updated.hashCode(), updated.value ?: throw IllegalArgumentException("Invalid notification handle"))
    return updated
}

public fun NotificationHandler.handlePermissionRequest(requestCode: Int, grantResults: IntArray) {
    // Unrelated request codes and empty results return before the type check, so every permission
    // result can be forwarded here without error.
    if (requestCode != AndroidNotificationHandler.PERMISSION_REQUEST_CODE || grantResults.isEmpty()) return
    require(this is AndroidNotificationHandler)
    // Only the first grant result decides; both branches throw if activityGetter yields no
    // activity.
    if (grantResults.first() == PackageManager.PERMISSION_DENIED) {
        permissionCallback(activityGetter() ?: throw IllegalArgumentException("No current activity set"), false)
    } else {
        permissionCallback(activityGetter() ?: throw IllegalArgumentException("No current activity set"), true)
    }
}

public fun NotificationHandler.withActivity(activity: Activity): NotificationHandler {
    require(this is AndroidNotificationHandler)
    // Replaces the activity getter on this same handler and returns it, so the call can be
    // chained.
    this.activityGetter = { activity }
    return this
}

public fun NotificationHandler.getLaunchNotification(): ParcelableNotification? {
    require(this is AndroidNotificationHandler)
    val activity = activityGetter()
    val intent = activity?.intent
    // Yields null when there is no activity, no intent, or no launch extra on the intent.
    return if (intent != null &&
        intent.hasExtra(SysNotifyIntent.EXTRA_LAUNCH_NOTIFICATION)
    ) intent.getParcelableExtra<ParcelableNotification>(SysNotifyIntent.EXTRA_LAUNCH_NOTIFICATION) else null
}

public fun NotificationHandler.getNativeChannel(): NotificationChannel {
    require(this is AndroidNotificationHandler) { "Handler is not an Android notification handler" }
    return channel
}

public fun NotificationHandle.getNativeNotification(): android.app.Notification {
    require(this is AndroidNotificationHandle) { "Handle is not an Android notification handle" }
    return value ?: throw IllegalArgumentException("Handle does not contain a valid Android Notification reference")
}

public fun NotificationPriority.getNativeImportance(): Int {
    return when (this) {
        // Any priority other than LOW and HIGH falls back to the default importance;
        // getNativePriority below maps the same way.
        NotificationPriority.LOW -> NotificationManagerCompat.IMPORTANCE_LOW
        NotificationPriority.HIGH -> NotificationManagerCompat.IMPORTANCE_HIGH
        else -> NotificationManagerCompat.IMPORTANCE_DEFAULT
    }
}

public fun NotificationPriority.getNativePriority(): Int {
    return when (this) {
        NotificationPriority.LOW -> NotificationCompat.PRIORITY_LOW
        NotificationPriority.HIGH -> NotificationCompat.PRIORITY_HIGH
        else -> NotificationCompat.PRIORITY_DEFAULT
    }
}

public fun NotificationIcon.Companion.fromBitmap(bitmap: Bitmap): NotificationIcon {
    if (bitmap.config !== Bitmap.Config.ARGB_8888) {
        throw IllegalArgumentException("Bitmap must be in ARGB_8888 format")
    }
    // Four bytes per pixel, and shl binds looser than the arithmetic: a 3 by 2 bitmap gives (3 *
    // 2) shl 2 = 24 bytes.
    val data = ByteArray(bitmap.width * bitmap.height shl 2)
    (0..<bitmap.height).forEach { y ->
        (0..<bitmap.width).forEach { x ->
            val idx = y * bitmap.width + x shl 2
            // Each pixel starts at byte (y * width + x) * 4, so with width 3 the pixel x = 1, y =
            // 1 starts at 16; its channels are reordered with swizzle before being written out as
            // r, g, b, a bytes.
            val color =
                PackedColor(bitmap.getPixel(x, y).toUInt()).swizzle(ColorChannel.G, ColorChannel.B, ColorChannel.A, ColorChannel.R)
            data[idx] = color.r.toByte()
            data[idx + 1] = color.g.toByte()
            data[idx + 2] = color.b.toByte()
            data[idx + 3] = color.a.toByte()
        }
    }
    return NotificationIcon(data, bitmap.width, bitmap.height)
}

public fun NotificationIcon.Companion.fromDrawable(drawable: Drawable): NotificationIcon {
    // Drawables that are not bitmap drawables are rendered by toBitmap into a new ARGB_8888
    // bitmap, which passes the format check in fromBitmap.
    return fromBitmap(drawable.toBitmap())
}

public fun Resources.getNotificationIcon(@DrawableRes resource: Int): NotificationIcon {
    return NotificationIcon.fromDrawable(getDrawable(resource, null))
}

public fun NotificationIcon.toBitmap(): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    (0..<bitmap.height).forEach { y ->
        (0..<bitmap.width).forEach { x ->
            val idx = y * bitmap.width + x shl 2
            // Reads the same r, g, b, a byte layout that fromBitmap writes and swizzles it to A,
            // R, G, B before packing it into the int that setPixel takes.
            bitmap.setPixel(
                x, y,
                PackedColor(
                    r = data[idx].toUByte(),
                    g = data[idx + 1].toUByte(),
                    b = data[idx + 2].toUByte(),
                    a = data[idx + 3].toUByte()
                ).swizzle(ColorChannel.A, ColorChannel.R, ColorChannel.G, ColorChannel.B).value.toInt()
            )
        }
    }
    return bitmap
}

public fun NotificationHandle.Companion.create(tag: String): NotificationHandle =
    AndroidNotificationHandle(tag)

/**
 * activityGetter defaults to the context cast to Activity, giving null when the context is not
 * one; id defaults to name.
 */
public fun NotificationHandler.Companion.create(
    name: String,
    id: String = name,
    contextGetter: () -> Context,
    activityGetter: () -> Activity? = { contextGetter() as? Activity },
    activationIntent: (Context, Notification) -> Intent,
    permissionCallback: (Activity, Boolean) -> Unit = { _, _ -> },
    priority: NotificationPriority = NotificationPriority.DEFAULT
): NotificationHandler = AndroidNotificationHandler(
    name,
    id,
    priority,
    contextGetter,
    activityGetter,
    activationIntent,
    permissionCallback
)
