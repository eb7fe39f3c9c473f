package de.taldevel.messenger.compose.view.room.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import de.taldevel.messenger.compose.view.common.ErrorView
import de.taldevel.messenger.compose.view.common.HeaderBackButtonType
import de.taldevel.messenger.compose.view.common.Header

/**
 * Lays out a settings sub-pane: header at the top, an optional error row, then the caller's
 * content, all aligned to the top start. The system back acts as the header's back.
 */
@Composable
fun ExtrasPaneHeader(
    title: String,
    errorMessage: String?,
    onBack: () -> Unit,
    backButtonType: HeaderBackButtonType,
    content: @Composable (ColumnScope.() -> Unit)
) {
    BackHandler(onBack = onBack)
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Header(
                title = title,
                onBack = onBack,
                backButtonType = backButtonType,
                onSettings = null,
            )
            // A null message adds no error row, so content sits directly under the header.
            if (errorMessage != null) ErrorView(errorMessage)
            content()
        }

    }
}
