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

    // Moves each channel to the bit offset of the given target channel.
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
        // Each source byte is masked to 8 bits and then shifted to its target channel's offset.
        // The four results are OR-ed together, so two channels mapped to the same target merge
        // their bits. A target that no channel maps to ends up 0.
        val r = ((value shr 24) and 0xFFu) shl swizzleR.offset
        val g = ((value shr 16) and 0xFFu) shl swizzleG.offset
        val b = ((value shr 8) and 0xFFu) shl swizzleB.offset
        val a = (value and 0xFFu) shl swizzleA.offset
        return PackedColor(r or g or b or a)
    }
}
