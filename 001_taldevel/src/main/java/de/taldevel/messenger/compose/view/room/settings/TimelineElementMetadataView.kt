package de.taldevel.messenger.compose.view.room.settings

import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.viewmodel.room.settings.TimelineElementMetadataViewModel

/**
 * The two flags let callers show readers and reactions independently.
 */
interface TimelineElementMetadataView {
    @Composable
    fun create(
        viewModel: TimelineElementMetadataViewModel,
        readersVisible: Boolean,
        reactionsVisible: Boolean,
    )
}
