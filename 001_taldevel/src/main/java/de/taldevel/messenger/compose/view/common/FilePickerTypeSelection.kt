/*
 * Obtains a FilePickerTypeSelectionView through get and forwards the type list and both callbacks
 * unchanged to its create.
 */
package de.taldevel.messenger.compose.view.common

import androidx.compose.runtime.Composable

import de.taldevel.messenger.compose.view.get

@Composable
fun FilePickerTypeSelection(
    availableTypes: List<FilePickerType>,
    onSelect: (FilePickerType) -> Unit,
    onDismiss: () -> Unit
) {
    get<FilePickerTypeSelectionView>().create(availableTypes, onSelect, onDismiss)
}
