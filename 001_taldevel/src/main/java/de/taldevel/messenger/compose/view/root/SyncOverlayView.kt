package de.taldevel.messenger.compose.view.root

import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.viewmodel.initialsync.SyncViewModel

/**
 * Implementations draw the sync overlay; create is composable, so call it only during composition.
 */
interface SyncOverlayView {
    @Composable
    fun create(syncViewModel: SyncViewModel)
}
