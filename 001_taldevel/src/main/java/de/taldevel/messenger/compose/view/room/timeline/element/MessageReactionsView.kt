/*
 * Declares the Compose entry point that draws a timeline message's reactions, taking the element's
 * view model, a shared open flag for the emoji picker, and a layout modifier.
 */
package de.taldevel.messenger.compose.view.room.timeline.element

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel

interface MessageReactionsView {
    @Composable
    fun create(
        timelineElementHolderViewModel: BaseTimelineElementHolderViewModel,
        reactionsOpen: MutableState<Boolean>,
        modifier: Modifier,
    )
}
