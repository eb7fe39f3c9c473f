package de.taldevel.messenger.android

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import de.taldevel.trixnity.messenger.multi.MatrixMultiMessenger
import kotlinx.coroutines.runBlocking
import net.alvetra.trixnity.core.model.events.m.room.RoomMessageEventContent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Notifications of new messages (NO10), the permission (NO5) and opening a room from one (NO6). */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest : MessengerTest() {
    private val application = ApplicationProvider.getApplicationContext<Application>()
    private val manager = application.getSystemService(NotificationManager::class.java)

    private fun texts() = shadowOf(manager).allNotifications.map { it.extras.getString(NotificationCompat.EXTRA_TEXT) }

    @Test
    fun asksForThePermission() {
        start()
        scenario!!.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
            assertEquals(0xBEEF, request.requestCode)
        }
    }
}
