/*
 * Builds an Intent for the given Activity that carries the notification as a
 * ParcelableNotification extra, so the launched Activity can read it back.
 */
package de.taldevel.sysnotify

import android.app.Activity
import android.content.Context
import android.content.Intent

public open class SysNotifyIntent(packageContext: Context, clazz: Class<out Activity>,
                             notification: Notification) : Intent(packageContext, clazz) {
    init {
        putExtra(
            EXTRA_LAUNCH_NOTIFICATION,
            ParcelableNotification(notification),
        )
    }

    public companion object {
        /**
         * The receiver must read the extra under this same key.
         */
        public const val EXTRA_LAUNCH_NOTIFICATION: String = "launch_notification"
    }
}
