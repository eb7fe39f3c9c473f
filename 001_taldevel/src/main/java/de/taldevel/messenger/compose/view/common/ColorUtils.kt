/*
 * Arithmetic and HSL helpers for Compose colors. Scaling works on the RGB channels only, clamps
 * each to 0..1 and leaves alpha untouched. Hue, saturation and lightness are all computed from the
 * largest and smallest channel, and deriveFromHue rebuilds a color through Color.hsl, keeping any
 * component the caller omits.
 */
package de.taldevel.messenger.compose.view.common

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

/**
 * Example: (0.6, 0.2, 0.1) times 2 gives (1.0, 0.4, 0.2), because red is clamped at 1.
 */
operator fun Color.times(factor: Float) =
    Color(
        (red * factor).coerceIn(0f..1f),
        (green * factor).coerceIn(0f..1f),
        (blue * factor).coerceIn(0f..1f),
        alpha
    )

/**
 * A factor below 1 brightens the color, and channels are clamped the same way as in times.
 */
operator fun Color.div(factor: Float) =
    Color(
        (red / factor).coerceIn(0f..1f),
        (green / factor).coerceIn(0f..1f),
        (blue / factor).coerceIn(0f..1f),
        alpha
    )

val Color.minChannel: Float
    get() = min(red, min(green, blue))
val Color.maxChannel: Float
    get() = max(red, max(green, blue))

val Color.hue: Float
    get() {
        val max = maxChannel
        val chroma = maxChannel - minChannel
        val hueSegment =
            when {
                // Grays have no hue, so this also avoids dividing by a zero chroma.
                chroma == 0f -> 0f
                // Example: red 1, green 0, blue 0.5 gives chroma 1 and segment -0.5 + 6 = 5.5,
                // which maps to 5.5 / 6 * 360 = 330 degrees.
                max == red -> ((green - blue) / chroma) + if (green < blue) 6f else 0f
                max == green -> ((blue - red) / chroma) + 2f
                max == blue -> ((red - green) / chroma) + 4f
                else -> 0f
            }
        return (hueSegment / 6f * 360f).coerceIn(0f..360f)
    }

val Color.lightness: Float
    get() = ((maxChannel + minChannel) / 2f).coerceIn(0f..1f)

/**
 * Example: pure red has delta 1 and lightness 0.5, so the denominator is 1 and saturation is 1.
 */
val Color.saturation: Float
    get() =
        (maxChannel - minChannel)
            .let { delta -> if (delta == 0f) 0f else delta / (1f - abs(lightness * 2f - 1f)) }
            .coerceIn(0f..1f)

/**
 * Decides whether [this] color contrasts more with [brightColor] or with [darkColor]
 */
fun Color.contrastByLuminance(brightColor: Color, darkColor: Color): Color {
    require(brightColor.luminance() > darkColor.luminance()) { "dark is brighter than light color: $brightColor <= $darkColor" }
    // Colors with relative luminance above 0.66 get the dark color. All others get the bright one.
    return if (luminance() > 0.66f) {
        darkColor
    } else {
        brightColor
    }
}

fun Color.deriveFromHue(
    hue: Float,
    saturation: Float? = null,
    lightness: Float? = null,
    alpha: Float? = null
): Color =
    Color.hsl(
        hue,
        saturation ?: this.saturation,
        lightness ?: this.lightness,
        alpha ?: this.alpha,
    )

/**
 * Each channel is scaled to 0..255, rounded and written as hex, giving #RRGGBBAA with alpha last.
 * takeLast(2) keeps only the low byte's two digits, so opaque red becomes #ff0000ff.
 */
fun Color.toHex(): String =
    HexFormat {
        bytes.bytesPerLine = 1
        number.apply {
            minLength = 2
            removeLeadingZeros = false
        }
    }.let { format ->
        "#" +
                round(red * 255f).toInt().toHexString(format).takeLast(2) +
                round(green * 255f).toInt().toHexString(format).takeLast(2) +
                round(blue * 255f).toInt().toHexString(format).takeLast(2) +
                round(alpha * 255f).toInt().toHexString(format).takeLast(2)
    }
