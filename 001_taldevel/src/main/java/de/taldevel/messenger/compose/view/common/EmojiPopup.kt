/*
 * Shows a fixed set of reaction emojis in a popup anchored to the top start or top end of its
 * parent. It reports a pick through a callback and leaves opening and closing to the caller
 * through `open` and `onDismiss`.
 */
package de.taldevel.messenger.compose.view.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.messengerDpConstants

/**
 * Emojis offered for a reaction, in this order.
 */
private val reactionEmojis = listOf(
    "\uD83D\uDC4D", "\uD83D\uDC4E", "\u2764\uFE0F", "\uD83D\uDE02", "\uD83D\uDE0A", "\uD83D\uDE2E",
    "\uD83D\uDE22", "\uD83D\uDE21", "\uD83C\uDF89", "\uD83D\uDE4F", "\uD83D\uDC40", "\uD83D\uDD25",
    "\u2705", "\u274C", "\uD83E\uDD14", "\uD83D\uDE80",
)

/**
 * A popup to pick one emoji while [open]. It sits at the end of the parent for the user's own
 * messages ([isByMe]) and at the start otherwise. Picking calls only [onEmojiSelect]; closing is
 * up to the caller.
 */
@Composable
fun EmojiPopup(
    open: Boolean,
    onDismiss: () -> Unit,
    onEmojiSelect: (String) -> Unit,
    isByMe: Boolean = false,
) {
    // Returning before the `Popup` call keeps the popup out of the composition entirely, so
    // closing it is done by passing `open = false`.
    if (!open) return
    val i18n = get<I18nView>()
    // The same spacing is used for the column's padding and for the padding around each emoji.
    val small = MaterialTheme.messengerDpConstants.small
    // `focusable = true` lets the popup take focus, so a back press or a tap outside calls
    // `onDismissRequest`, which is `onDismiss`.
    Popup(
        alignment = if (isByMe) Alignment.TopEnd else Alignment.TopStart,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        // The width is capped at 320.dp, so the emoji row wraps instead of growing past that
        // width.
        Surface(
            modifier = Modifier.widthIn(max = 320.dp),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
            shadowElevation = 4.dp,
        ) {
            Column(modifier = Modifier.padding(small)) {
                Text(i18n.reactMessage(), style = MaterialTheme.typography.titleSmall)
                // `FlowRow` moves emojis that no longer fit onto a new line within the capped
                // width.
                FlowRow {
                    // `clickable` comes before `padding`, so the padding is inside the tap area
                    // and each emoji gets a larger touch target than its glyph.
                    reactionEmojis.forEach { emoji ->
                        Text(
                            text = emoji,
                            modifier = Modifier
                                .clickable { onEmojiSelect(emoji) }
                                .padding(small),
                            style = MaterialTheme.typography.headlineSmall,
                        )
                    }
                }
            }
        }
    }
}
