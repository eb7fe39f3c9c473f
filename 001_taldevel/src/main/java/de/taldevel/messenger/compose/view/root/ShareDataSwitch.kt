package de.taldevel.messenger.compose.view.root

import androidx.compose.runtime.Composable
import com.arkivanov.decompose.extensions.compose.stack.Children
import de.taldevel.trixnity.messenger.viewmodel.MainViewModel

@Composable
fun ShareDataSwitch(mainViewModel: MainViewModel) {
    Children(
        stack = mainViewModel.sharingStack,
    ) {
        when (val instance = it.instance) {
            // A null child instance renders nothing, so no share view is shown at all.
            null -> {
            }

            is CreateShareData -> CreateShareDataView(instance)
            is ReceiveShareData -> ReceiveShareDataView(instance)
        }
    }
}
