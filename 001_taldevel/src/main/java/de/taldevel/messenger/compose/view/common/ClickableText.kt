/*
 * Renders annotated text that reports a tap as the character offset under the finger and a long
 * press as its raw position. The text's layout callback stores the latest layout result in
 * remembered state, and the tap handler reads it to turn the tap position into a character index.
 * The caller's own onTextLayout still receives every layout.
 */
package de.taldevel.messenger.compose.view.common

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow

@Composable
fun ClickableText(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    style: TextStyle = TextStyle.Default,
    softWrap: Boolean = true,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
    onTextLayout: (TextLayoutResult) -> Unit = {},
    onClick: (Int) -> Unit,
    onLongPress: (Offset) -> Unit,
) {
    // Null until the first layout pass, so a tap that arrives earlier is dropped rather than
    // mapped.
    val layoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }
    Text(
        text,
        modifier.then(
            Modifier.pointerInput(onClick, onLongPress) {
                // Keying pointerInput on both callbacks restarts this detector when either one
                // changes, so stale lambdas are not invoked; a long press passes the local pixel
                // offset, not a character index.
                detectTapGestures(
                    onTap = { offset ->
                        layoutResult.value?.let { layoutResult ->
                            onClick(layoutResult.getOffsetForPosition(offset))
                        }
                    },
                    onLongPress = { offset ->
                        onLongPress(offset)
                    },
                )
            }
        ),
        style = style,
        softWrap = softWrap,
        overflow = overflow,
        maxLines = maxLines,
        onTextLayout = {
            layoutResult.value = it
            onTextLayout(it)
        }
    )
}
