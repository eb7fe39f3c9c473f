/*
 * Builds reaction chips for a message. Each reaction gets one FilterChip, labelled with its key
 * and count and selected when the user's own reaction is among them. A separate unselected chip
 * with the add-reaction icon leaves its click to the caller.
 */
package de.taldevel.messenger.compose.view.room.timeline.element

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddReaction
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.viewmodel.util.EventReactions

/** One reaction with its count; tapping it adds the user's own one or takes it back ([isMe]). */
@Composable
fun MessageReactionButton(
    key: String,
    reactionInfos: List<EventReactions.ByUserInfo>,
    count: Int,
    isMe: Boolean,
    addReaction: (String) -> Unit,
    removeReaction: () -> Unit,
) = FilterChip(
    selected = isMe,
    onClick = { if (isMe) removeReaction() else addReaction(key) },
    label = { Text("$key $count") },
)

@Composable
fun MessageAddReactionButton(onClick: () -> Unit, contentDescription: String) = FilterChip(
    selected = false,
    onClick = onClick,
    label = { Icon(Icons.Outlined.AddReaction, contentDescription) },
)
