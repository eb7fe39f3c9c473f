/*
 * A Shape whose outline is a triangle drawn from the top-left origin, ignoring size and density,
 * so offset is in pixels. With offset 5, the points are (10,0), (5,5), (0,0): a notch 10 wide and
 * 5 deep.
 */
package de.taldevel.messenger.compose.view.room.timeline.element.message.bubble

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

internal class ChatEdgeLeft(private val offset: Int) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        return Outline.Generic(path = Path().apply {
            moveTo(x = 0.0f + offset * 2, y = 0.0f)
            lineTo(x = 0.0f + offset, y = 0.0f + offset)
            lineTo(x = 0.0f, y = 0.0f)
        })
    }
}
