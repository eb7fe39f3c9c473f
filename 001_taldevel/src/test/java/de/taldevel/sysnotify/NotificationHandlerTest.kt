/*
 * Tests the Android notification layer under Robolectric by reading back what NotificationManager
 * holds. A handler built by NotificationHandler.create owns one channel from creation until close.
 * push and update post notifications whose ids come from the handle's or tag's hashCode, each with
 * a content intent that carries the notification as a ParcelableNotification. Further tests cover
 * the permission result through an attached activity, parcel round trips, icon conversion between
 * RGBA bytes and bitmaps, the capability bit mask and the no-op handler.
 */
package de.taldevel.sysnotify

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Parcel
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationHandlerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)!!

    /**
     * Every handler here uses the channel id messages, and its activation intent targets a plain
     * Activity with the notification attached.
     */
    private fun handler(
        priority: NotificationPriority = NotificationPriority.HIGH,
        permissionCallback: (Activity, Boolean) -> Unit = { _, _ -> },
    ) = NotificationHandler.create(
        name = "Messages",
        id = "messages",
        contextGetter = { app },
        activationIntent = { context, notification -> SysNotifyIntent(context, Activity::class.java, notification) },
        permissionCallback = permissionCallback,
        priority = priority,
    )

    @Test
    fun createsItsChannelAndDeletesItOnClose() {
        val handler = handler()
        val channel = manager.getNotificationChannel("messages")
        assertEquals("Messages", channel.name)
        // HIGH priority maps to the channel's high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertEquals(channel.id, handler.getNativeChannel().id)
        assertEquals(NotificationPlatform.ANDROID, handler.platform)
        assertTrue(handler.capabilities.isSupported && handler.capabilities.isPopSupported)
        handler.close()
        // close deletes the channel the handler created.
        assertNull(manager.getNotificationChannel("messages"))
    }

    @Test
    fun pushUpdateAndPopAreReadBackFromTheNotificationManager() = runTest {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val handler = handler()
        // dismissible = false makes the notification ongoing, as asserted below.
        val handle = handler.push(Notification("Alice", "Hi", userData = "!room:localhost", dismissible = false))
        val shown = manager.activeNotifications.single()
        // The Android notification id is the handle's hashCode.
        assertEquals(handle.hashCode(), shown.id)
        assertEquals("Alice", shown.notification.extras.getString("android.title"))
        assertEquals("Hi", shown.notification.extras.getString("android.text"))
        assertTrue(shown.isOngoing)
        // the content intent opens the activity with the notification as its extra
        val launch = shadowOf(shown.notification.contentIntent).savedIntent
        // The extra holds the title, the description and the userData.
        assertEquals(
            ParcelableNotification("Alice", "Hi", "!room:localhost"),
            launch.getParcelableExtra<ParcelableNotification>(SysNotifyIntent.EXTRA_LAUNCH_NOTIFICATION),
        )

        val updated = handler.update(handle, Notification("Alice", "Hi again"))
        // update returns the same handle and changes the notification in place rather than adding
        // another.
        assertEquals(handle, updated)
        assertEquals("Hi again", manager.activeNotifications.single().notification.extras.getString("android.text"))

        // The tag gives the id "bob".hashCode(), and the trailing builder block adds a sub text.
        handler.push(Notification("Bob", "Hello"), tag = "bob") { setSubText("extra") }
        assertEquals("extra", manager.activeNotifications.single { it.id == "bob".hashCode() }.notification.extras.getString("android.subText"))
        // each notification keeps its own content intent
        val first = shadowOf(manager.activeNotifications.single { it.id == handle.hashCode() }.notification.contentIntent).savedIntent
        // The first notification's intent carries its own update, not Bob's notification.
        assertEquals("Hi again", first.getParcelableExtra<ParcelableNotification>(SysNotifyIntent.EXTRA_LAUNCH_NOTIFICATION)!!.description)

        handler.pop(updated)
        // pop removes only the given notification.
        assertEquals(listOf("bob".hashCode()), manager.activeNotifications.map { it.id })
        // An invalid handle is rejected; runBlocking is needed because assertThrows takes a
        // non-suspending block.
        assertThrows(IllegalArgumentException::class.java) { kotlinx.coroutines.runBlocking { handler.pop(InvalidNotificationHandle) } }
    }

    @Test
    fun withoutPermissionNothingIsPosted() = runTest {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val handler = handler()
        assertFalse(handler.hasPermissions)
        // Without permission, push returns without posting anything.
        handler.push(Notification("Alice", "Hi"))
        assertTrue(manager.activeNotifications.isEmpty())
        // This handler was built without withActivity, and requestPermissions throws.
        assertThrows(IllegalArgumentException::class.java) { kotlinx.coroutines.runBlocking { handler.requestPermissions() } }
    }

    @Test
    fun permissionResultReachesTheCallbackAndTheLaunchNotificationIsRead() {
        val results = mutableListOf<Pair<Activity, Boolean>>()
        val intent = SysNotifyIntent(app, Activity::class.java, Notification("Alice", null, userData = "!room:localhost"))
        val activity = Robolectric.buildActivity(Activity::class.java, intent).create().get()
        // withActivity attaches the activity whose intent carries the launch notification.
        val handler = handler { a, granted -> results += a to granted }.withActivity(activity)

        handler.handlePermissionRequest(AndroidNotificationHandler.PERMISSION_REQUEST_CODE, intArrayOf(PackageManager.PERMISSION_GRANTED))
        handler.handlePermissionRequest(AndroidNotificationHandler.PERMISSION_REQUEST_CODE, intArrayOf(PackageManager.PERMISSION_DENIED))
        handler.handlePermissionRequest(1, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Only results under PERMISSION_REQUEST_CODE reach the callback: of three calls, two are
        // recorded and the call with code 1 is dropped.
        assertEquals(listOf(activity to true, activity to false), results)

        // The launch notification is read from the attached activity's intent.
        assertEquals(ParcelableNotification("Alice", null, "!room:localhost"), handler.getLaunchNotification())
    }

    @Test
    fun parcelableNotificationKeepsNullFields() {
        val parcel = Parcel.obtain()
        ParcelableNotification(null, "text", null).writeToParcel(parcel, 0)
        // Rewinding to position 0 makes the read start where the write began; the null fields come
        // back as null.
        parcel.setDataPosition(0)
        assertEquals(ParcelableNotification(null, "text", null), ParcelableNotification.createFromParcel(parcel))
        parcel.recycle()
    }

    @Test
    fun iconsGoToABitmapAndBack() {
        // two pixels, RGBA: red, blue
        val icon = NotificationIcon(byteArrayOf(-1, 0, 0, -1, 0, 0, -1, -1), 2, 1)
        val bitmap = icon.toBitmap()
        // getPixel returns ARGB, so the RGBA bytes FF 00 00 FF come back as 0xFFFF0000.
        assertEquals(0xFFFF0000.toInt(), bitmap.getPixel(0, 0))
        assertEquals(0xFF0000FF.toInt(), bitmap.getPixel(1, 0))
        // Converting back yields equal bytes and size.
        assertEquals(icon, NotificationIcon.fromBitmap(bitmap))

        val fromResource = app.resources.getNotificationIcon(R.drawable.ic_notification)
        assertEquals(24, fromResource.width)
        assertThrows(IllegalArgumentException::class.java) {
            // An RGB_565 bitmap is rejected with IllegalArgumentException.
            NotificationIcon.fromBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565))
        }
    }

    @Test
    fun capabilitiesFollowTheirMask() {
        val titleAndIcon = NotificationCapabilities(true, false, true, false, false)
        // The flags map to bits in order from bit 0: true, false, true, false, false sets bits 0
        // and 2, so the mask is 1 + 4 = 0x05.
        assertEquals(0x05u, titleAndIcon.mask)
        assertTrue(titleAndIcon.isSupported && !titleAndIcon.isDescriptionSupported)
        // 0x18 sets only bits 3 and 4, and with those alone isSupported is false.
        assertFalse(NotificationCapabilities(0x18u).isSupported)
        assertEquals(androidx.core.app.NotificationCompat.PRIORITY_LOW, NotificationPriority.LOW.getNativePriority())
    }

    @Test
    fun noopHandlerShowsNothing() = runTest {
        val handle = NoopNotificationHandler.push(Notification("Alice"))
        // push and update both return the shared InvalidNotificationHandle, and the no-op handler
        // reports no support, no permission and an unknown platform.
        assertSame(InvalidNotificationHandle, handle)
        assertSame(InvalidNotificationHandle, NoopNotificationHandler.update(handle, Notification("Bob")))
        assertFalse(NoopNotificationHandler.capabilities.isSupported)
        assertFalse(NoopNotificationHandler.hasPermissions)
        assertEquals(NotificationPlatform.UNKNOWN, NoopNotificationHandler.platform)
    }
}
