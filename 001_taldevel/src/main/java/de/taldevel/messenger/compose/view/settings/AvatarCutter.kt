/*
 * Renders the avatar cropping screen and the header bar shown above it. AvatarCutter takes the
 * Koin container from DI.current, resolves an AvatarCutterView from it and hands the view model to
 * that view's create. AvatarCutterHeader shows the view model's heading and a cancel icon button
 * with a tooltip; the button calls the view model's cancel. Both functions wrap their container
 * lookups in remember, so the lookup runs once and is not repeated on each recomposition.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.Tooltip
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.components
import de.taldevel.messenger.compose.view.theme.components.ThemedIconButton
import de.taldevel.trixnity.messenger.viewmodel.settings.AvatarCutterViewModel

import io.github.oshai.kotlinlogging.KotlinLogging

private val log = KotlinLogging.logger { }

@Composable
fun AvatarCutter(avatarCutterViewModel: AvatarCutterViewModel) {
    val koin = DI.current
    // Without keys, remember keeps the first resolved instance for as long as this call stays in
    // the composition, even if a different container is provided later.
    val avatarCutterView = remember { koin.get<AvatarCutterView>() }
    // The view is cached, but create runs on every recomposition with the current argument, so a
    // replaced view model still reaches the view.
    avatarCutterView.create(avatarCutterViewModel)
}

@Composable
fun AvatarCutterHeader(avatarCutterViewModel: AvatarCutterViewModel) {
    val koin = DI.current
    val i18n = remember { koin.get<I18nView>() }
    Row(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.primary).padding(start = 20.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight with fill set to true makes the heading take all width the button leaves
        // free, which pushes the cancel button to the row's end.
        Text(
            modifier = Modifier.weight(1f, true),
            text = avatarCutterViewModel.avatarCutterHeading,
            color = MaterialTheme.colorScheme.onPrimary,
            style = MaterialTheme.typography.titleMedium,
        )
        Tooltip({ Text(i18n.commonCancel()) }) {
            ThemedIconButton(
                onClick = remember(avatarCutterViewModel) { avatarCutterViewModel::cancel },
                style = MaterialTheme.components.commonIconButton,
                content = {
                    Icon(Icons.Default.Close, contentDescription = i18n.commonCancel())
                },
            )
        }
    }
}
