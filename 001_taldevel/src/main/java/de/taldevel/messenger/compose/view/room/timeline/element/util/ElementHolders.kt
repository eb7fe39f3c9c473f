package de.taldevel.messenger.compose.view.room.timeline.element.util

import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.OutboxElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementHolderViewModel

fun BaseTimelineElementHolderViewModel.asTimelineElementHolder() = this as? TimelineElementHolderViewModel

fun BaseTimelineElementHolderViewModel.asOutboxElementHolder() = this as? OutboxElementHolderViewModel
