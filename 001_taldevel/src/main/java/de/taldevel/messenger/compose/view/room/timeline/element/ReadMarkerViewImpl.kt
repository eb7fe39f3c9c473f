/*
 * Draws the read marker beside a timeline element. A TimelineElementHolderViewModel with isByMe
 * set gets a single check while unread and a double check once its isRead flow holds true. Any
 * other holder type gets an empty box of the same size. Both sizes come from the labelSmall text
 * style converted to dp.
 */
package de.taldevel.messenger.compose.view.room.timeline.element

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.getDp
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementHolderViewModel

class ReadMarkerViewImpl : ReadMarkerView {
    @Composable
    override fun create(timelineElementHolderViewModel: BaseTimelineElementHolderViewModel) {
        val i18n = DI.get<I18nView>()
        // Any other BaseTimelineElementHolderViewModel subtype goes to the else branch, which
        // reserves the marker's space without drawing an icon.
        when (timelineElementHolderViewModel) {
            is TimelineElementHolderViewModel -> {
                // Elements that are not by me draw nothing at all, not even the placeholder, so
                // they take no space here.
                if (timelineElementHolderViewModel.isByMe) {
                    // Comparing with true treats a null or false isRead value as unread.
                    // collectAsState recomposes this whenever the flow emits.
                    val isReadByRecipients = timelineElementHolderViewModel.isRead.collectAsState().value == true
                    // The 2 dp start padding comes after size, so it sits inside the
                    // labelSmall-derived square rather than adding to it.
                    Box(
                        modifier = Modifier
                            .size(MaterialTheme.typography.labelSmall.getDp())
                            .padding(start = 2.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // A read element shows DoneAll and any other shows Done, each with a
                        // localized content description.
                        if (isReadByRecipients) {
                            Icon(
                                imageVector = Icons.Filled.DoneAll,
                                contentDescription = i18n.messageBubbleRead(),
                                modifier = Modifier.fillMaxSize(),
                            )
                        } else {
                            Icon(
                                imageVector = Icons.Filled.Done,
                                contentDescription = i18n.messageBubbleSent(),
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                    }
                }
            }

            else -> {
                // empty placeholder taking the same space as the read marker
                Box(
                    modifier = Modifier
                        .size(MaterialTheme.typography.labelSmall.getDp())
                        .padding(start = 2.dp),
                )
            }
        }
    }
}
