/*
 * Provides a labelled color setting row and a hue gradient track for settings screens.
 * AppearanceSettingsColor renders nothing itself: it obtains an AppearanceSettingsColorView
 * through get and forwards its arguments, including its ColumnScope receiver. HueSliderTrack
 * records its own laid-out height in state and reads it back as the line's stroke thickness.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import de.taldevel.messenger.compose.view.get

@Composable
fun ColumnScope.AppearanceSettingsColor(
    text: String,
    color: Color,
    background: Color,
    set: (Color) -> Unit,
) {
    // The ColumnScope receiver is passed on as this, because create is not an extension and would
    // otherwise have no column scope to draw in.
    val view = get<AppearanceSettingsColorView>()
    view.create(this, text, color, background, set)
}


// Horizontal track showing the full hue range, as thick as the layout height
@Composable
fun HueSliderTrack(modifier: Modifier = Modifier.height(4.dp)) {
    // Pixel height, 0 until onGloballyPositioned reports a size; the draw block reads this state,
    // so a new height triggers a redraw.
    var height by remember { mutableStateOf(0) }

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .onGloballyPositioned { height = it.size.height }
    ) {
        // The line runs along the vertical center, and its start and end points are swapped when
        // the layout is right-to-left.
        val isRtl = layoutDirection == LayoutDirection.Rtl
        val start = if (isRtl) Offset(size.width, center.y) else Offset(0f, center.y)
        val end = if (isRtl) Offset(0f, center.y) else Offset(size.width, center.y)

        // Stops sit every sixth of the width, each 60 degrees of hue apart, so 0.5 maps to hue
        // 180; the round cap extends half the stroke width past each end.
        drawLine(
            brush = Brush.horizontalGradient(
                0f to Color.hsv(0f, 1f, 1f),
                1 / 6f to Color.hsv(60f, 1f, 1f),
                2 / 6f to Color.hsv(120f, 1f, 1f),
                3 / 6f to Color.hsv(180f, 1f, 1f),
                4 / 6f to Color.hsv(240f, 1f, 1f),
                5 / 6f to Color.hsv(300f, 1f, 1f),
                6 / 6f to Color.hsv(359f, 1f, 1f),
            ),
            strokeWidth = height.toFloat(),
            start = start,
            end = end,
            cap = StrokeCap.Round,
        )
    }
}
