/*
 * Draws user search results: UserSearchResultList hands the handler, enabled flag and click
 * callback to a UserSearchResultListView implementation, while UserElement renders one
 * Search.SearchUserElement as a clickable row. Each row shows an avatar with live presence, the
 * display name and the full user ID, followed by a divider.
 */
package de.taldevel.messenger.compose.view.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.buttonPointerModifier
import de.taldevel.messenger.compose.view.common.AvatarWithPresence
import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.util.Search
import de.taldevel.trixnity.messenger.util.UserSearchHandler

/**
 * Draws nothing itself: all three arguments go unchanged to create on the UserSearchResultListView
 * returned by DI.get, so layout and the use of enabled are decided there.
 */
@Composable
fun UserSearchResultList(
    userSearchHandler: UserSearchHandler,
    enabled: Boolean,
    userClickReaction: (Search.SearchUserElement) -> Unit
) =
    DI.get<UserSearchResultListView>().create(
        userSearchHandler = userSearchHandler,
        enabled = enabled,
        userClickReaction = userClickReaction,
    )

@Composable
internal fun UserElement(
    user: Search.SearchUserElement, onClick: () -> Unit
) {
    // Presence stays null until the user's presence flow first emits, and each later emission
    // recomposes the avatar with the new value.
    val presence by user.presence.collectAsState(null)
    // fillMaxWidth comes before clickable, so the tap area spans the full row width rather than
    // just the text.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .buttonPointerModifier()
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 20.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            AvatarWithPresence(
                avatarImage = user.image, userInitials = user.initials, presence = presence
            )
            Spacer(Modifier.size(10.dp))
            // Both lines are capped at one line with an ellipsis, so a long display name or user
            // ID cannot make one result taller than the others.
            Column {
                Text(
                    text = user.displayName,
                    style = MaterialTheme.typography.labelLarge,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(
                    text = user.userId.full,
                    style = MaterialTheme.typography.labelMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
    // Sits after the Box, not inside it, so the divider under each result is outside the clickable
    // area.
    HorizontalDivider(
        modifier = Modifier
            .fillMaxWidth()
            .width(1.dp)
            .padding(horizontal = 10.dp)
    )
}
