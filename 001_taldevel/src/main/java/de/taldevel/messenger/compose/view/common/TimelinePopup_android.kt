/*
 * Shows the caller's content in a modal bottom sheet only while visible is true; a dismissal
 * request goes to onDismiss, and the sheet stays open until the caller sets visible to false.
 */
package de.taldevel.messenger.compose.view.common

import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun TimelinePopup(
    visible: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    extra: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Remembered before the visibility check, so the same sheet state is kept while the sheet is
    // hidden.
    val sheetState = rememberModalBottomSheetState()
    if (visible) {
        ModalBottomSheet(
            onDismissRequest = onDismiss,
            modifier = modifier,
            sheetState = sheetState
        ) {
            content()
        }
    }
}
