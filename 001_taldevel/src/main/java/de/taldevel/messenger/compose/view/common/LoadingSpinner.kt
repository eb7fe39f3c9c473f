/*
 * Shows a progress spinner for content that is still loading, centred horizontally in whatever
 * width it is given.
 */
package de.taldevel.messenger.compose.view.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * An indeterminate spinner, centred in the available width.
 */
@Composable
fun LoadingSpinner(modifier: Modifier = Modifier) {
    // fillMaxWidth is chained after the caller's modifier, so the box spans the width regardless
    // of what the caller passes.
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator()
    }
}
