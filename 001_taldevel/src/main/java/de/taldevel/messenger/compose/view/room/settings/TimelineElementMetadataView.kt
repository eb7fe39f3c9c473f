package de.taldevel.messenger.compose.view.room.settings

import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.viewmodel.room.settings.TimelineElementMetadataViewModel

/**
 * The two flags pick the header's button: CLOSE only when the pane closes on back and is not
 * stacked, BACK otherwise.
 */
interface TimelineElementMetadataView {
    @Composable
    fun create(
        viewModel: TimelineElementMetadataViewModel,
        closeOnBack: Boolean,
        isBackStacked: Boolean,
    )
}
