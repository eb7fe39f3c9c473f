/*
 * Helpers for the Android notification code: rendering drawables to bitmaps, checking notification
 * permission, and writing optional values to a Parcel behind a presence marker.
 */
package de.taldevel.sysnotify

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Parcel

import androidx.annotation.RestrictTo
import androidx.core.app.ActivityCompat

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public fun Drawable.toBitmap(): Bitmap {
    return if (this is BitmapDrawable) {
        this.bitmap
    } else {
        // Each size is clamped to at least 1 because a drawable with no intrinsic size reports -1,
        // and createBitmap rejects sizes that are not positive.
        Bitmap.createBitmap(intrinsicWidth.coerceAtLeast(1), intrinsicHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            .also { bitmap ->
                setBounds(0, 0, bitmap.width, bitmap.height)
                draw(Canvas(bitmap))
            }
    }
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public fun hasNotificationPermissions(context: Context): Boolean =
    Build.VERSION.SDK_INT < 33 || ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public inline fun <T> Parcel.writeNullable(value: T?, writer: Parcel.(T) -> Unit) {
    // Writes 1 and then the value, or just 0; readNullable must read at the same position in the
    // parcel, mapping 0 to null.
    if (value != null) {
        writeInt(1)
        writer(value)
    } else {
        writeInt(0)
    }
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public inline fun <T> Parcel.readNullable(reader: Parcel.() -> T): T? = if (readInt() == 0) null else reader()
