/*
 * Builds the top bar of a pane as one full-width row. A themed back or close button sits at the
 * start, the title fills the remaining width, and an optional settings button sits at the end. The
 * back button type only changes the icon and its spoken label; both kinds call the same onBack.
 */
package de.taldevel.messenger.compose.view.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.components
import de.taldevel.messenger.compose.view.theme.components.ThemedIconButton
import de.taldevel.messenger.compose.view.theme.messengerDpConstants

/**
 * Title row of a pane: a back (or close) button, the title, and a settings button when
 * [onSettings] is given.
 */
@Composable
fun Header(
    onBack: () -> Unit,
    title: String,
    modifier: Modifier = Modifier,
    backButtonType: HeaderBackButtonType = HeaderBackButtonType.BACK,
    onSettings: (() -> Unit)? = null,
) {
    // Localised descriptions for the icon buttons come from I18nView.
    val i18n = get<I18nView>()
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(MaterialTheme.messengerDpConstants.small),
        horizontalArrangement = Arrangement.spacedBy(MaterialTheme.messengerDpConstants.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Uses the theme's back-button style, while the settings button keeps the default style.
        ThemedIconButton(
            onClick = onBack,
            style = MaterialTheme.components.backButtonStyle,
        ) {
            // The content description names the action, back or close, for screen readers, not the
            // picture.
            when (backButtonType) {
                HeaderBackButtonType.BACK -> Icon(Icons.AutoMirrored.Filled.ArrowBack, i18n.commonBack())
                HeaderBackButtonType.CLOSE -> Icon(Icons.Default.Close, i18n.commonClose())
            }
        }
        // Weight 1f makes the title take all the space the buttons leave. A long title is
        // therefore cut with an ellipsis instead of pushing the settings button out of the row.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // When onSettings is null the button is not composed at all, so no space is reserved for
        // it.
        if (onSettings != null) {
            ThemedIconButton(onClick = onSettings) {
                Icon(Icons.Default.Settings, i18n.commonSettings())
            }
        }
    }
}
