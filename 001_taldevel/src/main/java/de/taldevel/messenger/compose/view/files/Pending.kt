// PENDING: placeholders until the attachments land; delete each when its real declaration is in.
package de.taldevel.messenger.compose.view.files

import androidx.compose.runtime.Composable
import de.taldevel.messenger.compose.view.common.FilePickerType
import de.taldevel.trixnity.messenger.util.FileDescriptor
import okio.FileSystem

class NotPasteableException : Exception()

class EmptyFileListException : Exception()

fun getClipboardFile(fileSystem: FileSystem, maxSize: Long): Result<FileDescriptor>? = null

fun filterFilePickerOptionsByAvailability(vararg types: FilePickerType): List<FilePickerType> = types.toList()

@Composable
fun LoadFileDialog(types: List<FilePickerType>, fileSelect: (FileDescriptor) -> Unit, close: () -> Unit) {
}
