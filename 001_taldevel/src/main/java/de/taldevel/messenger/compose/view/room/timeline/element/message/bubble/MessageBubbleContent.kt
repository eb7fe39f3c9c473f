/*
 * Lays out the body of one timeline message bubble: an optional send-error icon, then a column
 * with the sender name, the replied-to element, the message content, a small info row (edited
 * label, time, read marker) and the send-error text. The flows read from the holder view model
 * drive what appears, so the bubble recomposes when highlight, send error, sender, replacement or
 * reply state changes. The caller supplies the content lambda and the action-menu callback, which
 * is passed straight into that lambda. In compact or reply mode the info row is stacked under the
 * content; otherwise a custom layout puts it beside the content when both fit on one line, or
 * below it when they do not.
 */
package de.taldevel.messenger.compose.view.room.timeline.element.message.bubble

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.paddingFromBaseline
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.room.timeline.element.ReadMarker
import de.taldevel.messenger.compose.view.room.timeline.element.util.asOutboxElementHolder
import de.taldevel.messenger.compose.view.room.timeline.element.util.asTimelineElementHolder
import de.taldevel.messenger.compose.view.theme.messengerColors
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel

@Composable
fun MessageBubbleContent(
    holder: BaseTimelineElementHolderViewModel,
    isCompact: Boolean,
    showActionMenu: () -> Unit,
    content: @Composable (showActionMenu: () -> Unit) -> Unit,
) {
    // Holders that are not timeline elements yield null here, and comparing with true turns that
    // null into false, so only real timeline elements can be highlighted, replaced or show a
    // sender.
    val highlight: Boolean = holder.asTimelineElementHolder()?.highlight?.collectAsState()?.value == true
    // Only outbox holders carry a send error, so for other holders this stays null and no error
    // icon or error text is shown.
    val sendError: String? = holder.asOutboxElementHolder()?.sendError?.collectAsState()?.value
    val showSender: Boolean = holder.showSender.collectAsState().value == true
    val isReplaced: Boolean = holder.asTimelineElementHolder()?.isReplaced?.collectAsState()?.value == true
    val isReply: Boolean = holder.isReply.collectAsState().value == true

    // The highlight is drawn as a border on the bubble column, so turning it off leaves the layout
    // size unchanged.
    val highlightModifier =
        if (highlight)
            Modifier.border(3.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp))
        else
            Modifier

    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The warning icon is placed in the outer row, to the left of the bubble column, and is
        // centred vertically against it.
        if (sendError != null) {
            Icon(
                Icons.Default.Warning,
                contentDescription = "send error",
                modifier = Modifier
                    .padding(5.dp)
                    .align(Alignment.CenterVertically)
            )
        }
        // The fill flag of weight is the negation of isCompact: a normal bubble takes all
        // remaining row width, while a compact bubble may be narrower than its weighted share.
        Column(
            modifier = Modifier
                .padding(0.dp)
                .weight(1f, !isCompact)
                .then(highlightModifier),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (showSender) {
                Box(modifier = Modifier.padding(start = 10.dp, end = 10.dp, top = 5.dp)) {
                    val sender by holder.sender.collectAsState()
                    sender?.also { sender ->
                        Text(
                            text = sender.name,
                            style = MaterialTheme.typography.labelLarge.copy(
                                color = MaterialTheme.messengerColors.getUserColor(
                                    sender.userId
                                )
                            ),
                        )
                    } ?: run {
                        // While the sender flow has not yet produced a value, a small spinner
                        // holds the place of the name.
                        CircularProgressIndicator(modifier = Modifier.size(20.dp))
                    }
                }
            }
            RepliedElement(holder)
            // In compact or reply mode the info row is always placed below the content and aligned
            // to the end, and the custom side-by-side layout is skipped.
            if (isCompact || isReply) {
                content(showActionMenu)
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Bottom,
                    modifier = Modifier
                        .align(Alignment.End)
                        .padding(5.dp)
                ) {
                    MessageBubbleContentInfo(isReplaced, holder)
                }
            } else {
                // The measure policy below treats the first child as the content and the second as
                // the info row, so the content lambda should emit exactly one layout node.
                Layout(
                    modifier = Modifier,
                    content = {
                        content(showActionMenu)
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Bottom,
                            modifier = Modifier.padding(start = 5.dp, end = 5.dp, bottom = 5.dp)
                        ) {
                            MessageBubbleContentInfo(isReplaced, holder)
                        }
                    },
                    // places the info beside the content if both fit in one line, otherwise below it
                    measurePolicy = object : MeasurePolicy {
                        // The gap between content and info is used both horizontally and, in
                        // side-by-side mode, as extra height below the content.
                        val spacing = 10.dp
                        override fun MeasureScope.measure(
                            measurables: List<Measurable>,
                            constraints: Constraints
                        ): MeasureResult {
                            val spacingPx = spacing.roundToPx()
                            // Both children get the full incoming constraints, so either one may
                            // on its own be as wide as the maximum.
                            val root = measurables[0].measure(constraints)
                            val info = measurables.getOrNull(1)?.measure(constraints)
                            return if (info == null) {
                                layout(root.width, root.height) { root.place(0, 0) }
                            } else {
                                // For example, with content 200 px wide, a spacing of 10 px and
                                // info 60 px wide, the sum is 270; with a max width of 300 the two
                                // share one line, and with 260 they stack.
                                val sumWidth = root.width + spacingPx + info.width
                                if (sumWidth < constraints.maxWidth) {
                                    // The extra spacing lowers the info row below the content's
                                    // last line, because the info is bottom-aligned to this
                                    // height: with content 40 px high and info 16 px high, the
                                    // height is 50 and the info is placed at y 34.
                                    val height = root.height + spacingPx
                                    layout(sumWidth, height) {
                                        root.place(0, 0)
                                        info.place(root.width + spacingPx, height - info.height)
                                    }
                                } else {
                                    // When stacked, the layout takes the full max width so that
                                    // the info row can be right-aligned under the content, and the
                                    // height is the sum of both children.
                                    layout(constraints.maxWidth, root.height + info.height) {
                                        root.place(0, 0)
                                        info.place(constraints.maxWidth - info.width, root.height)
                                    }
                                }
                            }
                        }

                        override fun IntrinsicMeasureScope.minIntrinsicWidth(
                            measurables: List<IntrinsicMeasurable>,
                            height: Int
                        ): Int {
                            // The intrinsic width assumes the side-by-side layout. The extra 1 dp
                            // makes a parent that sizes to this width pass a max width strictly
                            // greater than the sum, so the strict less-than check in measure still
                            // picks one line.
                            return measurables.sumOf { measurable ->
                                measurable.minIntrinsicWidth(height)
                            } + (spacing + 1.dp).roundToPx()
                        }

                        override fun IntrinsicMeasureScope.maxIntrinsicWidth(
                            measurables: List<IntrinsicMeasurable>,
                            height: Int
                        ): Int {
                            return measurables.sumOf { measurable ->
                                measurable.maxIntrinsicWidth(height)
                            } + (spacing + 1.dp).roundToPx()
                        }

                        override fun IntrinsicMeasureScope.minIntrinsicHeight(
                            measurables: List<IntrinsicMeasurable>,
                            width: Int
                        ): Int {
                            // The intrinsic heights assume the stacked layout, so they sum the
                            // children and add no spacing.
                            return measurables.sumOf { measurable ->
                                measurable.minIntrinsicHeight(width)
                            }
                        }

                        override fun IntrinsicMeasureScope.maxIntrinsicHeight(
                            measurables: List<IntrinsicMeasurable>,
                            width: Int
                        ): Int {
                            return measurables.sumOf { measurable ->
                                measurable.maxIntrinsicHeight(width)
                            }
                        }
                    },
                )
            }
            // The error message is shown under the content inside the bubble column, in addition
            // to the warning icon outside it.
            if (sendError != null) {
                Box(modifier = Modifier.padding(start = 10.dp, end = 10.dp)) {
                    Text(text = sendError, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/**
 * Builds the small trailing info row: an optional edited label, the holder's formatted time and
 * its read marker, laid out in that order in a single row.
 */
@Composable
private fun MessageBubbleContentInfo(isEdited: Boolean, holder: BaseTimelineElementHolderViewModel) {
    val i18n: I18nView = DI.get()
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The edited label is limited to a single line so that the info row keeps a stable width
        // for the parent's side-by-side check.
        if (isEdited) {
            Text(
                modifier = Modifier.paddingFromBaseline(top = 0.dp).padding(end = 2.dp),
                text = i18n.messageBubbleEdited(),
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
            )
        }
        Box(contentAlignment = Alignment.BottomEnd) {
            Text(
                modifier = Modifier.paddingFromBaseline(top = 0.dp),
                text = holder.formattedTime,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
            )
        }
        ReadMarker(holder)
    }
}
