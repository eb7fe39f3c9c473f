/*
 * Resolves the injected SyncOverlayView and lets it draw the initial-sync overlay for the view
 * model.
 */
package de.taldevel.messenger.compose.view.root

import androidx.compose.runtime.Composable
import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.initialsync.SyncViewModel

@Composable
fun SyncOverlay(syncViewModel: SyncViewModel) {
    get<SyncOverlayView>().create(syncViewModel)
}
