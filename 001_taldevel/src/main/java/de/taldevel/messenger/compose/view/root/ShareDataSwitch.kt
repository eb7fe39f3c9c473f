/*
 * Renders the top child of the main view model's sharing stack: nothing, an outgoing share passed
 * to the system chooser, or an incoming share drawn by the injected ShareDataView. The outgoing
 * path runs once per share object and calls done afterwards, whether or not the chooser could be
 * opened.
 */
package de.taldevel.messenger.compose.view.root

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import com.arkivanov.decompose.extensions.compose.stack.Children
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.sharing.ShareDataView
import de.taldevel.trixnity.messenger.viewmodel.MainViewModel
import de.taldevel.trixnity.messenger.viewmodel.sharing.CreateShareData
import de.taldevel.trixnity.messenger.viewmodel.sharing.ReceiveShareData
import de.taldevel.trixnity.messenger.viewmodel.sharing.ShareData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

@Composable
fun ShareDataSwitch(mainViewModel: MainViewModel) {
    Children(
        stack = mainViewModel.sharingStack,
    ) {
        // The child instance's type picks the view, and a new stack child swaps the view.
        when (val instance = it.instance) {
            // None renders nothing, so no share view is shown at all.
            ShareData.None -> {
            }

            is CreateShareData -> CreateShareDataView(instance)
            is ReceiveShareData -> ReceiveShareDataView(instance)
        }
    }
}

/** Hands the text or file to the system's share sheet (a file through the app's file provider), then is done. */
@Composable
fun CreateShareDataView(share: CreateShareData) {
    val context = LocalContext.current
    // Keyed on share, so recomposing with the same share does not reopen the chooser, but a new
    // share starts the effect again.
    LaunchedEffect(share) {
        // A failure here is caught so that share.done() below still runs and the share is closed
        // anyway.
        runCatching {
            val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share.content.text)
            // Only the first file is attached. With no files, the share stays plain text.
            share.content.files.firstOrNull()?.let { file ->
                val copy = File(context.cacheDir, "shared").apply { mkdirs() }.resolve(file.fileName)
                // The whole file is read into memory and written on the IO dispatcher.
                withContext(Dispatchers.IO) { copy.writeBytes(file.read()) }
                // An unknown MIME type falls back to application/octet-stream. The read grant lets
                // the receiving app open the content URI.
                intent.setType(file.mimeType ?: "application/octet-stream").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.packageName + ".files", copy))
            }
            context.startActivity(Intent.createChooser(intent, null))
        }
        share.done()
    }
}

/**
 * Incoming shares are handed to the injected view together with the share's view model.
 */
@Composable
fun ReceiveShareDataView(share: ReceiveShareData) = get<ShareDataView>().create(share.viewModel)
