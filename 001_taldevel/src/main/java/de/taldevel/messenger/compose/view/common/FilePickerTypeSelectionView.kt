/*
 * Contract for the composable that FilePickerTypeSelection resolves and calls, with identical
 * parameters.
 */
package de.taldevel.messenger.compose.view.common

import androidx.compose.runtime.Composable

interface FilePickerTypeSelectionView {

    @Composable
    fun create(
        availableTypes: List<FilePickerType>,
        onSelect: (FilePickerType) -> Unit,
        onDismiss: () -> Unit
    )
}
