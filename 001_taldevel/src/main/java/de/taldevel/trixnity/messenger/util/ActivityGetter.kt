package de.taldevel.trixnity.messenger.util

import android.app.Activity

/**
 * The activity in front, if any; the running activity registers one.
 */
fun interface ActivityGetter {
    operator fun invoke(): Activity?
}
