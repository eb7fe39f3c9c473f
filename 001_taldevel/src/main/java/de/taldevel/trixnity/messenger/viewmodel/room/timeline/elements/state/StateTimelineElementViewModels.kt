package de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.state

import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementViewModel
import kotlinx.coroutines.flow.StateFlow
import net.alvetra.trixnity.core.model.events.m.room.EncryptionEventContent
import net.alvetra.trixnity.core.model.events.m.room.HistoryVisibilityEventContent
import net.alvetra.trixnity.core.model.events.m.room.NameEventContent

/** Encryption was turned on; [changeMessage] says who did it. */
class EncryptionStateTimelineElementViewModel(val changeMessage: StateFlow<String?>) :
    TimelineElementViewModel<EncryptionEventContent>

/** Who may read the history changed. */
class HistoryVisibilityStateTimelineElementViewModel(val changeMessage: StateFlow<String?>) :
    TimelineElementViewModel<HistoryVisibilityEventContent>

/** The room got a new name. */
class NameStateTimelineElementViewModel(val changeMessage: StateFlow<String?>) :
    TimelineElementViewModel<NameEventContent>
