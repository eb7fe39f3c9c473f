package de.taldevel.sysnotify

/**
 * A packed representation of RGBA color channels as one byte each.
 *
 * Colors are represented in 'hex notation' as 4 bytes encoded in the following
 * [endianness](https://en.wikipedia.org/wiki/Endianness): `0xRRGGBBAA`.
 *
 * For example:
 * - `0xFF0000FF` encodes a Red, fully opaque color.
 * - `0x00FF0080` encodes a translucent Green (50%).
 * - `0x00FFFFFF` encodes an invisible color with a RGB value of (0,255,255).
 */
@JvmInline
public value class PackedColor(public val value: UInt) {

    /**
     * Create a packed color from individual (RGBA) color channels.
     */
    public constructor(r: UByte, g: UByte, b: UByte, a: UByte) : this(
        (r.toUInt() shl 24) or
                (g.toUInt() shl 16) or
                (b.toUInt() shl 8) or
                a.toUInt()
    )

    /**
     * The red channel.
     */
    public val r: UByte get() = ((value shr 24) and 0xFFu).toUByte()

    /**
     * The green channel.
     */
    public val g: UByte get() = ((value shr 16) and 0xFFu).toUByte()

    /**
     * The blue channel.
     */
    public val b: UByte get() = ((value shr 8) and 0xFFu).toUByte()

    /**
     * The alpha channel.
     */
    public val a: UByte get() = (value and 0xFFu).toUByte()

    // Each channel of the result takes the byte of the channel given for it, e.g. swizzle(A, R, G, B)
    // turns 0xRRGGBBAA into 0xAARRGGBB.
    internal fun swizzle(
        swizzleR: ColorChannel,
        swizzleG: ColorChannel,
        swizzleB: ColorChannel,
        swizzleA: ColorChannel,
    ): PackedColor {
        // The identity mapping returns the value unchanged and skips all bit work.
        if (swizzleR == ColorChannel.R &&
            swizzleG == ColorChannel.G &&
            swizzleB == ColorChannel.B &&
            swizzleA == ColorChannel.A) {
            return this
        }
        // ColorChannel offsets count from the low byte (R=0), while this value keeps R in the high
        // byte, so the byte of channel c sits 24 - c.offset bits up.
        val r = ((value shr (24 - swizzleR.offset)) and 0xFFu) shl 24
        val g = ((value shr (24 - swizzleG.offset)) and 0xFFu) shl 16
        val b = ((value shr (24 - swizzleB.offset)) and 0xFFu) shl 8
        val a = (value shr (24 - swizzleA.offset)) and 0xFFu
        return PackedColor(r or g or b or a)
    }
}
