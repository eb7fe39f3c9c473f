/*
 * Presents the file picker choices as a modal list. Each given type becomes a tappable row with a
 * localised label and its own icon. Tapping a row reports that type to the caller.
 */
package de.taldevel.messenger.compose.view.common

import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView

/** The types in a modal, each with its icon. */
class FilePickerTypeSelectionViewImpl : FilePickerTypeSelectionView {
    @Composable
    override fun create(availableTypes: List<FilePickerType>, onSelect: (FilePickerType) -> Unit, onDismiss: () -> Unit) {
        // Strings come from the I18nView that get looks up, so labels follow the current language.
        val i18n = get<I18nView>()
        // The modal title reuses the attachment button text. Dismissing the modal calls onDismiss,
        // never onSelect.
        MessengerModal(onDismiss, i18n.inputAreaAttachmentButton()) {
            // Rows appear in the order of availableTypes, and a type left out of the list gets no
            // row. The when below has no else branch, so a new FilePickerType constant will not
            // compile until it has an icon here.
            availableTypes.forEach { type ->
                val icon = when (type) {
                    FilePickerType.ATTACHMENT_FILE -> Icons.Default.AttachFile
                    FilePickerType.IMAGE_AND_VIDEO_FILE -> Icons.Default.PhotoLibrary
                    FilePickerType.PHOTO_CAPTURE -> Icons.Default.PhotoCamera
                    FilePickerType.VIDEO_CAPTURE -> Icons.Default.Videocam
                }
                // A tap only calls onSelect; closing the modal is left to the caller. The icon has
                // no description because the label already names the choice.
                ListItem(
                    headlineContent = { Text(i18n.filePickerType(type)) },
                    modifier = Modifier.clickable { onSelect(type) },
                    leadingContent = { Icon(icon, null) },
                )
            }
        }
    }
}
