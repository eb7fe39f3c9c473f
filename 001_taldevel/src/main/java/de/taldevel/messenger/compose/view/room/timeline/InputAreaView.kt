package de.taldevel.messenger.compose.view.room.timeline

import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.InputAreaViewModel

/** Draws the input area under the timeline. */
interface InputAreaView {
    @Composable
    fun create(inputAreaViewModel: InputAreaViewModel)
}
