/*
 * Copies a Notification's title, description and userData into a Parcelable so it can be carried
 * in an Intent extra. writeToParcel and CREATOR.createFromParcel must handle the three fields in
 * the same order, and each field is preceded by an int flag where 0 marks null.
 */
package de.taldevel.sysnotify

import android.os.Parcel
import android.os.Parcelable

public data class ParcelableNotification(
    val title: String?,
    val description: String?,
    val userData: String?,
) : Parcelable {

    public constructor(notification: Notification) : this(
        notification.title,
        notification.description,
        notification.userData,
    )

    override fun describeContents(): Int = 0

    /**
     * Writing the flag first lets the reader restore null without reading a string; e.g. a null
     * title with description "x" writes 0, then 1 and "x", then the userData entry.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        when (title) {
            null -> writeInt(0)
            else -> {
                writeInt(1)
                writeString(title)
            }
        }
        when (description) {
            null -> writeInt(0)
            else -> {
                writeInt(1)
                writeString(description)
            }
        }
        when (userData) {
            null -> writeInt(0)
            else -> {
                writeInt(1)
                writeString(userData)
            }
        }
    }

    public companion object CREATOR : Parcelable.Creator<ParcelableNotification> {
        /**
         * Reads in the same order as writeToParcel; any flag other than 0 means a string follows.
         */
        override fun createFromParcel(parcel: Parcel): ParcelableNotification = with(parcel) {
            ParcelableNotification(
                title = when (readInt()) {
                    0 -> null
                    else -> readString()
                },
                description = when (readInt()) {
                    0 -> null
                    else -> readString()
                },
                userData = when (readInt()) {
                    0 -> null
                    else -> readString()
                }
            )
        }

        override fun newArray(size: Int): Array<ParcelableNotification?> = arrayOfNulls(size)
    }
}
