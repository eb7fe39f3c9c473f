/*
 * Renders a message's reactions as a wrapping row of buttons, most-reacted first, ending with a
 * button that opens the emoji picker. The shared reactionsOpen state controls the picker: the add
 * button sets it, and dismissing or choosing an emoji clears it. A chosen emoji is added through
 * the view model, and each reaction button can add or remove its own key.
 */
package de.taldevel.messenger.compose.view.room.timeline.element

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.common.EmojiPopup
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.util.EventReactions

class MessageReactionsViewImpl : MessageReactionsView {
    @Composable
    override fun create(
        timelineElementHolderViewModel: BaseTimelineElementHolderViewModel,
        reactionsOpen: MutableState<Boolean>,
        modifier: Modifier,
    ) {
        // Only this subtype offers reactions and the add or remove calls; any other holder renders
        // nothing, not even the picker.
        if (timelineElementHolderViewModel !is TimelineElementHolderViewModel) return
        val i18n = DI.current.get<I18nView>()
        // Recomposes on every emission of the reactions flow; a null value is treated like an
        // empty grouping.
        val reactions: EventReactions? by timelineElementHolderViewModel.reactions.collectAsState()
        val reactionGrouping = reactions?.byReaction.orEmpty()
        // Reactions with the most senders come first
        val displayOrder = remember(reactionGrouping) {
            // For example, key a with 3 senders and key b with 1 sender gives [a, b]; equal counts
            // keep map order because the sort is stable.
            reactionGrouping.entries.sortedByDescending { it.value.size }.map { it.key }
        }
        // Composed outside the emptiness check, so setting reactionsOpen elsewhere still shows the
        // picker when there are no reactions yet.
        EmojiPopup(
            reactionsOpen.value,
            onDismiss = { reactionsOpen.value = false },
            onEmojiSelect = {
                reactionsOpen.value = false
                timelineElementHolderViewModel.addReaction(it)
            },
            isByMe = timelineElementHolderViewModel.isByMe,
        )
        // With no reactions, neither the row nor the add button is shown.
        if (reactionGrouping.isNotEmpty()) {
            FlowRow(
                modifier = modifier,
                horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.Start),
                verticalArrangement = Arrangement.spacedBy(0.dp, Alignment.Top),
            ) {
                displayOrder.forEach { key ->
                    val reactionInfos = reactionGrouping[key].orEmpty()
                    // The count is the number of senders for this key, and the button is marked as
                    // the user's own when any of those senders is the current user; removal needs
                    // only the key.
                    MessageReactionButton(key, reactionInfos, reactionInfos.size, reactionInfos.any { it.isMe }, addReaction = timelineElementHolderViewModel::addReaction, removeReaction = {timelineElementHolderViewModel.removeReaction(key)})
                }

                // Placed after all reaction buttons, so it always ends the row.
                MessageAddReactionButton(
                    onClick = { reactionsOpen.value = true },
                    i18n.reactMessage(),
                )
            }
        }
    }
}
