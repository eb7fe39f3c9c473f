package de.taldevel.messenger.android

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * What Android does for the app and Robolectric leaves to the caller: creating the messenger
 * service when the activity binds it.
 */
object MessengerHost {
    fun startService(): ServiceController<MatrixMultiMessengerService> {
        val application = ApplicationProvider.getApplicationContext<Application>()
        val controller = Robolectric.buildService(MatrixMultiMessengerService::class.java).create()
        val intent = Intent(application, MatrixMultiMessengerService::class.java)
        shadowOf(application).setComponentNameAndServiceForBindService(
            ComponentName(application, MatrixMultiMessengerService::class.java),
            controller.get().onBind(intent),
        )
        return controller
    }
}
