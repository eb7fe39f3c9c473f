package de.taldevel.messenger.compose.view.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.components
import de.taldevel.messenger.compose.view.theme.components.ThemedButton
import de.taldevel.messenger.compose.view.theme.components.ThemedIconButton
import de.taldevel.messenger.compose.view.theme.messengerDpConstants

/**
 * A dialog with a title row and a close button. [onClose] is called by the close button, a tap
 * outside and the system back action. The dialog is [width] wide, or the screen width less a
 * margin when that is narrower.
 */
@Composable
fun MessengerModal(
    onClose: () -> Unit,
    title: String,
    width: Dp = 560.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val i18n = get<I18nView>()
    val small = MaterialTheme.messengerDpConstants.small
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier
                .padding(small * 2)
                .widthIn(max = width)
                .fillMaxWidth(),
            shape = MaterialTheme.shapes.extraLarge,
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
        ) {
            Column(modifier = Modifier.padding(small * 2)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = title,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge,
                    )
                    ThemedIconButton(onClick = onClose) {
                        Icon(Icons.Default.Close, i18n.commonClose())
                    }
                }
                MiddleSpacer()
                content()
            }
        }
    }
}

/**
 * The scrollable body of a [MessengerModal]; it takes the height left over by the button row.
 */
@Composable
fun ColumnScope.MessengerModalContent(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier
            .weight(1f, fill = false)
            .verticalScroll(rememberScrollState()),
        content = content,
    )
}

/**
 * The buttons at the foot of a [MessengerModal], aligned to the end: [secondaryAction] (e.g.
 * cancel), then [primaryAction].
 */
@Composable
fun MessengerModalButtonRow(
    primaryAction: @Composable RowScope.() -> Unit,
    secondaryAction: (@Composable RowScope.() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = MaterialTheme.messengerDpConstants.small * 2),
        horizontalArrangement = Arrangement.spacedBy(MaterialTheme.messengerDpConstants.small, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        secondaryAction?.invoke(this)
        primaryAction()
    }
}

/**
 * A secondary button that closes or cancels a modal; [text] defaults to "Close".
 */
@Composable
fun CloseModalButton(
    onClick: () -> Unit,
    text: String? = null,
    modifier: Modifier = Modifier,
) {
    val label = text ?: get<I18nView>().commonClose()
    ThemedButton(
        onClick = onClick,
        modifier = modifier,
        style = MaterialTheme.components.commonButton,
    ) {
        Text(label)
    }
}

/**
 * The primary button that moves on; [text] defaults to "Next".
 */
@Composable
fun NextButton(
    text: String? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val label = text ?: get<I18nView>().commonNext()
    ThemedButton(
        onClick = onClick,
        modifier = modifier,
        style = MaterialTheme.components.primaryButton,
        enabled = enabled,
    ) {
        Text(label)
    }
}
