/*
 * Declares the sync overlay view contract and an implementation of it. While the view model
 * reports an initial sync, the implementation covers the screen with a mostly opaque background
 * and centres a spinner above a localized message.
 */
package de.taldevel.messenger.compose.view.root

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import de.taldevel.messenger.compose.view.common.CenteredElement
import de.taldevel.messenger.compose.view.common.LoadingSpinner
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.viewmodel.initialsync.SyncViewModel

interface SyncOverlayView {
    @Composable
    fun create(syncViewModel: SyncViewModel)
}

/** Covers the screen with a spinner and a text while the first sync runs. */
class SyncOverlayViewImpl : SyncOverlayView {
    @Composable
    override fun create(syncViewModel: SyncViewModel) {
        // The flag is collected as state, so the view recomposes when it changes. Once it is
        // false, nothing is emitted.
        if (!syncViewModel.isInitialSync.collectAsState().value) return
        // The alpha of 0.9 lets the screen underneath show through faintly.
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background.copy(alpha = 0.9f)) {
            CenteredElement {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    LoadingSpinner()
                    Text(get<I18nView>().syncInitial())
                }
            }
        }
    }
}
