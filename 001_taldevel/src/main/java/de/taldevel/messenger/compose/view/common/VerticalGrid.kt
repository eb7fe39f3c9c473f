package de.taldevel.messenger.compose.view.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset

@Composable
fun VerticalGrid(
    modifier: Modifier = Modifier,
    spacing: Dp,
    content: @Composable () -> Unit,
) {
    // The policy is rebuilt only when the spacing changes.
    val measurePolicy = remember(spacing) {
        MeasurePolicy { measurables, constraints ->
            val width = constraints.maxWidth
            // The fractional part of the pixel spacing is dropped.
            val spacingPx = spacing.toPx().toInt()
            var offset = IntOffset.Zero
            var rowHeight = 0
            val positionedItems = measurables.map { measurable ->
                val placeable = measurable.measure(constraints)
                // wrap to the next row when the item does not fit into the remaining width
                if (offset.x > 0 && offset.x + placeable.width > width) {
                    offset = offset.copy(x = 0, y = offset.y + rowHeight + spacingPx)
                    rowHeight = 0
                }
                // the next row starts below the tallest item of this one
                rowHeight = maxOf(rowHeight, placeable.height)
                offset to placeable.also {
                    // Spacing is added after every item. With width 100, items 40 wide and spacing
                    // 10, they go at x 0 and 50, then the third wraps because 100 + 40 > 100.
                    offset = offset.copy(x = offset.x + placeable.width + spacingPx)
                }
            }
            // The total height is the bottom of the lowest item, or 0 when there are no children.
            return@MeasurePolicy layout(width, positionedItems.maxOfOrNull { it.first.y + it.second.height } ?: 0) {
                positionedItems.forEach {
                    it.second.place(it.first.x, it.first.y)
                }
            }
        }
    }
    Layout(
        content = content,
        modifier = modifier,
        measurePolicy = measurePolicy,
    )
}
