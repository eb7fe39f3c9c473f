package de.taldevel.messenger.compose.view.room.timeline.element.message

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.message.RoomMessageTimelineElementViewModel

/**
 * Binds holder and video view model, so callers supply only the menu and save callbacks.
 */
class VideoMessageContentLambda(
    private val holder: BaseTimelineElementHolderViewModel,
    private val viewModel: RoomMessageTimelineElementViewModel.FileBased.Video,
) {
    @Composable
    operator fun ColumnScope.invoke(
        showMenuAction: () -> Unit,
        onSave: () -> Unit,
    ) {
        // Passes the ColumnScope receiver explicitly so the video content lays out inside the
        // caller's column.
        VideoMessageContent(this, holder, viewModel, showMenuAction, onSave)
    }
}
