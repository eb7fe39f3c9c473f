/*
 * Builds the item lambda for the readers-and-reactions list: each index is looked up in the shared
 * item list and shown as a user row with that user's reaction keys, followed by a 5 dp gap.
 */
package de.taldevel.messenger.compose.view.room.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.taldevel.trixnity.messenger.viewmodel.room.settings.TimelineElementMetadataViewModel
import de.taldevel.trixnity.messenger.viewmodel.util.EventReactions

private fun ReadersAndReactionsItemContent(
    items: List<Any>,
    viewModel: TimelineElementMetadataViewModel,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index] as EventReactions.ByUserInfo
    val sender = item.userInfo
    val reactions = item.reactions.keys
    val openUserProfile = remember(viewModel) { OpenUserProfileReference(viewModel) }
    UserInfo(
        sender,
        reactions,
        openUserProfile,
    )
    Spacer(Modifier.height(5.dp))
}
