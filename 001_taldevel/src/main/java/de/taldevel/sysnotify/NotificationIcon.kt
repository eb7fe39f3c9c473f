package de.taldevel.sysnotify

/**
 * Representation of an icon as an RGBA byte buffer.
 *
 * @property data colors are represented as 4 consecutive bytes: Red, Green, Blue, and Alpha.
 * @property width encodes the width in pixels
 * @property height encodes the height in pixels
 */
public data class NotificationIcon(val data: ByteArray, val width: Int, val height: Int) {

    // Compares the pixel data by content rather than by array identity.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The exact runtime class must match, so an icon never equals an object of another type.
        if (other == null || javaClass != other.javaClass) return false

        other as NotificationIcon

        // The pixel bytes are compared by content, so two separately built icons with the same
        // pixels are equal.
        if (!data.contentEquals(other.data)) return false
        if (width != other.width) return false
        return height == other.height
    }

    override fun hashCode(): Int {
        // contentHashCode agrees with the content-based equals. Equal icons therefore hash the
        // same in sets and maps.
        var result = data.contentHashCode()
        result = 31 * result + width
        result = 31 * result + height
        return result
    }

    public companion object
}
