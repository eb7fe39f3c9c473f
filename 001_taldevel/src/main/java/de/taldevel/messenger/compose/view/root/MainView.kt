package de.taldevel.messenger.compose.view.root

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.arkivanov.decompose.extensions.compose.subscribeAsState
import com.arkivanov.decompose.router.slot.ChildSlot
import com.arkivanov.decompose.value.Value
import de.taldevel.messenger.compose.view.room.settings.ExtrasPaneContentSwitch
import de.taldevel.messenger.compose.view.room.timeline.RoomContentSwitch
import de.taldevel.messenger.compose.view.roomlist.RoomListSwitch
import de.taldevel.messenger.compose.view.verification.RedoSelfVerificationWizard
import de.taldevel.messenger.compose.view.verification.SelfVerificationWizard
import de.taldevel.trixnity.messenger.viewmodel.MainViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.settings.ExtrasRouter
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.TimelineRouter
import de.taldevel.trixnity.messenger.viewmodel.verification.SelfVerificationRouter

/**
 * The main screen, one pane: the extras of a room (settings, a message's details), else the open
 * room, else the room-list pane with what is opened from it; under the first-sync overlay, and an
 * account's self-verification and sharing over them.
 */
@Composable
fun MainView(mainViewModel: MainViewModel) {
    Box(Modifier.fillMaxSize()) {
        if (mainViewModel.extrasStack.subscribeAsState().value.active.instance !is ExtrasRouter.Wrapper.None) {
            ExtrasPaneContentSwitch(mainViewModel.extrasStack, isSinglePane = true)
        } else if (mainViewModel.timelineStack.subscribeAsState().value.active.instance is TimelineRouter.Wrapper.View) {
            RoomContentSwitch(mainViewModel.timelineStack, showSettingsButton = true, showBackButton = true)
        } else RoomListSwitch(mainViewModel)
        SyncOverlay(mainViewModel.syncViewModel)
        SelfVerificationOverlay(mainViewModel.selfVerificationSlot)
        ShareDataSwitch(mainViewModel)
    }
}

/** An account's self-verification over the whole screen, while one runs. */
@Composable
fun SelfVerificationOverlay(slot: Value<ChildSlot<*, SelfVerificationRouter.Wrapper>>) {
    slot.subscribeAsState().value.child?.instance?.let { selfVerification ->
        Surface(Modifier.fillMaxSize()) {
            when (selfVerification) {
                is SelfVerificationRouter.Wrapper.Verify -> SelfVerificationWizard(selfVerification.viewModel)
                is SelfVerificationRouter.Wrapper.Redo -> RedoSelfVerificationWizard(selfVerification.viewModel)
            }
        }
    }
}
