/*
 * Declares the view for the scroll-to-end button and a default implementation. The implementation
 * fades the button in and out with the visible flag, pins it to the bottom-end corner of the
 * caller's Box and hands clicks to the timeline view model's scrollToEnd.
 */
package de.taldevel.messenger.compose.view.room.timeline

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.messengerDpConstants

import de.taldevel.trixnity.messenger.viewmodel.room.timeline.TimelineViewModel

/**
 * Takes the BoxScope as a parameter so an implementation can call align, which is only available
 * inside a Box.
 */
interface ScrollToEndButtonView {
    @Composable
    fun create(
        scope: BoxScope,
        timelineViewModel: TimelineViewModel,
        visible: Boolean,
    )
}

/** A small button at the bottom end that scrolls to the newest element. */
class ScrollToEndButtonViewImpl : ScrollToEndButtonView {
    @Composable
    override fun create(scope: BoxScope, timelineViewModel: TimelineViewModel, visible: Boolean) = with(scope) {
        // Alignment and padding sit on the animated wrapper, so the button keeps its corner during
        // the enter and exit animations.
        AnimatedVisibility(visible, Modifier.align(Alignment.BottomEnd).padding(MaterialTheme.messengerDpConstants.small)) {
            SmallFloatingActionButton(onClick = timelineViewModel::scrollToEnd) {
                // The localized label is the icon's content description.
                Icon(Icons.Default.KeyboardArrowDown, get<I18nView>().timelineScrollToEnd())
            }
        }
    }
}
