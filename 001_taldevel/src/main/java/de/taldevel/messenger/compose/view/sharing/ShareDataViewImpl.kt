/*
 * Shows what is being shared into the app and the rooms it can be sent to. ShareDataViewImpl
 * collects the room list, the error text and the sending flag from ShareDataViewModel. Above the
 * room list sit the optional text and a horizontal row of ShareFileCard entries. Tapping a room
 * calls send for that room, and the header's close button calls cancel. While isSending is true, a
 * spinner replaces the room list, so no second room can be tapped.
 */
package de.taldevel.messenger.compose.view.sharing

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.common.FileName
import de.taldevel.messenger.compose.view.common.Header
import de.taldevel.messenger.compose.view.common.HeaderBackButtonType
import de.taldevel.messenger.compose.view.common.LoadingSpinner
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.util.FileDescriptor
import de.taldevel.trixnity.messenger.viewmodel.sharing.ShareDataViewModel
import de.taldevel.trixnity.messenger.viewmodel.util.formatSize

/** The shared text and files above the rooms to send them to; tapping a room sends. */
class ShareDataViewImpl : ShareDataView {
    @Composable
    override fun create(viewModel: ShareDataViewModel) {
        val rooms = viewModel.rooms.collectAsState().value
        val error = viewModel.error.collectAsState().value
        Surface(Modifier.fillMaxSize()) {
            Column {
                Header(viewModel::cancel, get<I18nView>().shareDataTitle(), backButtonType = HeaderBackButtonType.CLOSE)
                // Long shared text is cut to four lines with an ellipsis so the room list below
                // stays in view. Null text shows nothing.
                viewModel.text?.let { Text(it, Modifier.padding(16.dp), maxLines = 4, overflow = TextOverflow.Ellipsis) }
                LazyRow(contentPadding = PaddingValues(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(viewModel.files) { ShareFileCard(it) }
                }
                // The error appears above both the spinner and the list, so it stays visible
                // whichever of them is shown.
                if (error != null) Text(error, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error)
                // While the flag is true, the room list is not composed at all.
                if (viewModel.isSending.collectAsState().value) LoadingSpinner()
                else LazyColumn {
                    // Each room row shows room.name and sends to that room. The spinner takes over
                    // once the view model sets isSending.
                    items(rooms) { room -> ListItem({ Text(room.name) }, Modifier.clickable { viewModel.send(room) }) }
                }
            }
        }
    }
}

/** A shared file: an icon, its name and size. */
@Composable
fun ShareFileCard(file: FileDescriptor) = Card {
    // The fixed 120 dp width keeps every card the same width in the row, whatever the length of
    // the file name.
    Column(Modifier.padding(8.dp).width(120.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.AutoMirrored.Filled.InsertDriveFile, null, Modifier.size(48.dp))
        FileName(file.fileName)
        // A null fileSize shows no size line. Otherwise formatSize turns the byte count into text.
        file.fileSize?.let { Text(formatSize(it), style = MaterialTheme.typography.bodySmall) }
    }
}
