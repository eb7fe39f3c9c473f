package de.taldevel.messenger.compose.view.room.timeline

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.SendAttachmentViewModel

@Composable
fun SendAttachment(
    sendAttachmentViewModel: SendAttachmentViewModel
) {
    // Drawing is left to whatever SendAttachmentView get returns. This function only forwards the
    // view model.
    get<SendAttachmentView>().create(sendAttachmentViewModel)
}

@Composable
private fun ColumnScope.FileIcon(vector: ImageVector, contentDescription: String?) {
    // Modifier.align here is ColumnScope's horizontal align, so this works only inside a Column.
    // The size is fixed at 96 dp.
    Icon(
        vector, contentDescription, modifier = Modifier.align(Alignment.CenterHorizontally).size(96.dp)
    )
}
