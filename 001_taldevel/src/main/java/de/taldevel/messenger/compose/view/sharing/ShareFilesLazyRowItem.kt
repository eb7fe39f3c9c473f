package de.taldevel.messenger.compose.view.sharing

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.util.FileDescriptor

// Renders the file at the given index as a share card.
class ShareFilesLazyRowItem(
    private val items: List<Any>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a FileDescriptor; any other type throws ClassCastException here.
        ShareFileCard(items[index] as FileDescriptor)
    }

}
