/*
 * Appends a cycling number of dots to the given text in an endless loop, so it reads like someone
 * typing; durationMillis is the length of one full cycle.
 */
package de.taldevel.messenger.compose.view.common

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateValue
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

/**
 * This Composable shows a text with animated dots behind it.
 */
@Composable
fun TypingIndicator(text: String, modifier: Modifier = Modifier, style: TextStyle = TextStyle.Default, durationMillis: Int = 1000) {
    val infiniteTransition = rememberInfiniteTransition("Dots Transition")
    // Animates linearly from 0 to 4 and then restarts; the Int converter truncates, so with 1000
    // ms a time of 600 ms gives 2.4, shown as 2 dots, and 4 dots appear only at the very end of a
    // cycle.
    val dotsCount by infiniteTransition.animateValue(
        label = "Visible Dots Count",
        initialValue = 0,
        targetValue = 4,
        typeConverter = Int.Companion.VectorConverter,
        animationSpec = infiniteRepeatable(
            tween(durationMillis = durationMillis, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        )
    )

    // Each change of dotsCount recomposes this Text with a string holding that many dots.
    Text("$text${".".repeat(dotsCount)}", modifier = modifier, style = style)
}
