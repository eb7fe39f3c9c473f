package de.taldevel.messenger.compose.view.common

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import de.taldevel.messenger.compose.view.theme.messengerDpConstants

/**
 * A square gap of the theme's small distance, so it works in rows and columns alike.
 */
@Composable
fun SmallSpacer(modifier: Modifier = Modifier) {
    Spacer(modifier.size(MaterialTheme.messengerDpConstants.small))
}

/**
 * A square gap of twice the theme's small distance.
 */
@Composable
fun MiddleSpacer(modifier: Modifier = Modifier) {
    Spacer(modifier.size(MaterialTheme.messengerDpConstants.small * 2))
}
