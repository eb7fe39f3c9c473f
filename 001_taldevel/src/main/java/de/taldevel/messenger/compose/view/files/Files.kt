package de.taldevel.messenger.compose.view.files

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import de.taldevel.messenger.compose.view.common.ErrorDialog
import de.taldevel.messenger.compose.view.common.FilePickerType
import de.taldevel.messenger.compose.view.common.FilePickerTypeSelection
import de.taldevel.trixnity.messenger.util.ActivityGetter
import de.taldevel.trixnity.messenger.util.FileDescriptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.alvetra.trixnity.client.media.PlatformMedia
import okio.FileSystem
import org.koin.core.Koin
import java.io.ByteArrayOutputStream
import java.net.URLConnection

/** The clipboard holds something that cannot be a file. */
class NotPasteableException : Exception()

/** The clipboard holds a list without any item. */
class EmptyFileListException : Exception()

/** [types] as far as the device offers them: capturing only with a camera. */
@Composable
fun filterFilePickerOptionsByAvailability(vararg types: FilePickerType): List<FilePickerType> {
    val camera = LocalContext.current.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    return types.filter { camera || (it != FilePickerType.PHOTO_CAPTURE && it != FilePickerType.VIDEO_CAPTURE) }
}

/**
 * Lets the user pick a file of one of [types] (asking which when there are several) through the system's document
 * picker or camera; [fileSelect] gets it, [close] is called when nothing was picked.
 */
@Composable
fun LoadFileDialog(types: List<FilePickerType>, fileSelect: (FileDescriptor) -> Unit, close: () -> Unit) {
    val context = LocalContext.current
    val onUri = { uri: Uri? -> if (uri == null) close() else fileSelect(context.fileDescriptorOf(uri)) }
    val document = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument(), onUri)
    val video = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { onUri(it.data?.data) }
    val photo = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap == null) close() else {
            val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            fileSelect(FileDescriptor("photo-${System.currentTimeMillis()}.jpg", bytes.size.toLong(), "image/jpeg") { bytes })
        }
    }
    var type by remember { mutableStateOf(types.singleOrNull()) }
    LaunchedEffect(type) {
        when (type) {
            FilePickerType.ATTACHMENT_FILE -> document.launch(arrayOf("*/*"))
            FilePickerType.IMAGE_AND_VIDEO_FILE -> document.launch(arrayOf("image/*", "video/*"))
            FilePickerType.PHOTO_CAPTURE -> photo.launch(null)
            FilePickerType.VIDEO_CAPTURE -> video.launch(Intent(MediaStore.ACTION_VIDEO_CAPTURE))
            null -> {}
        }
    }
    if (type == null) FilePickerTypeSelection(types, { type = it }, close)
}

/**
 * Asks where to save [fileName] through the system's document creation and writes there what [downloadMedia]
 * gives; shows [error]; [onHide] when done.
 */
@Composable
fun SaveFileDialog(
    fileName: String,
    mimeType: String?,
    error: String?,
    downloadMedia: suspend () -> PlatformMedia?,
    onHide: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(mimeType ?: "application/octet-stream")) { uri ->
        if (uri == null) onHide() else scope.launch {
            val bytes = downloadMedia()?.toByteArray() ?: return@launch
            withContext(Dispatchers.IO) { context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } }
            onHide()
        }
    }
    LaunchedEffect(Unit) { save.launch(fileName) }
    if (error != null) ErrorDialog(error, onHide)
}

/**
 * The file on the clipboard: null when it holds none (e.g. text, which pastes as usual), else the file or why
 * there is none. The file is read from its provider when sent, so [fileSystem] and [maxSize] are not needed here.
 */
fun getClipboardFile(fileSystem: FileSystem, maxSize: Long, di: Koin): Result<FileDescriptor>? {
    val context = di.getOrNull<ActivityGetter>()?.invoke() ?: return null
    val clip = context.getSystemService(ClipboardManager::class.java)?.primaryClip ?: return null
    val items = List(clip.itemCount) { clip.getItemAt(it) }
    return when {
        items.isEmpty() -> Result.failure(EmptyFileListException())
        items.any { it.text != null } -> null
        else -> items.firstNotNullOfOrNull { it.uri }?.let { Result.success(context.fileDescriptorOf(it)) }
            ?: Result.failure(NotPasteableException())
    }
}

/** The file behind [uri] (content or file), with the name and size its provider tells. */
fun Context.fileDescriptorOf(uri: Uri): FileDescriptor {
    var name: String? = null
    var size: Long? = null
    runCatching {
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use {
            if (it.moveToFirst()) {
                name = it.getString(0)
                size = it.getLong(1).takeIf { bytes -> bytes > 0 }
            }
        }
    }
    val fileName = name ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file"
    val mimeType = contentResolver.getType(uri) ?: URLConnection.guessContentTypeFromName(fileName)
    return FileDescriptor(fileName, size, mimeType) {
        withContext(Dispatchers.IO) { checkNotNull(contentResolver.openInputStream(uri)).use { it.readBytes() } }
    }
}

/** An encoded image (PNG, JPEG, ...) decoded, or null. */
fun ByteArray.toImageBitmap(): ImageBitmap? = runCatching { BitmapFactory.decodeByteArray(this, 0, size)?.asImageBitmap() }.getOrNull()
