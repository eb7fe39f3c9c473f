package de.taldevel.messenger.compose.view.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * This organizes the text with some padding at the bottom.
 */
@Composable
fun RunningText(text: String, color: Color = Color.Unspecified, style: TextStyle = LocalTextStyle.current) {
    Text(
        modifier = Modifier.padding(0.dp, 0.dp, 0.dp, 5.dp),
        text = text,
        color = color,
        style = style
    )
}

/**
 * Splits the text at [splitIndex] into two single-line texts side by side.
 *
 * Only the first part uses the given [overflow], so the second part stays visible
 * when the first one has to be shortened.
 */
@Composable
fun OverflowingText(
    text: String,
    splitIndex: Int,
    overflow: TextOverflow,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = LocalTextStyle.current,
    firstWeight: Float = 0.90f,
    secondWeight: Float = 1f
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // splitIndex must lie in 0..text.length, otherwise substring throws. For example, "Hello
        // world" split at 5 gives "Hello" and " world".
        Text(
            modifier = Modifier.weight(firstWeight, false),
            text = text.substring(0, splitIndex),
            color = color,
            overflow = overflow,
            maxLines = 1,
            style = style
        )

        // Clip keeps this part from showing an ellipsis of its own.
        Text(
            modifier = Modifier.weight(secondWeight, false),
            text = text.substring(splitIndex, text.length),
            color = color,
            overflow = TextOverflow.Clip,
            maxLines = 1,
            style = style
        )
    }
}
