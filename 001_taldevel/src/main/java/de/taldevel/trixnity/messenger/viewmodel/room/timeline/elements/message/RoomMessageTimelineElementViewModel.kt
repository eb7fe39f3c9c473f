package de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.message

import com.arkivanov.decompose.router.stack.ChildStack
import com.arkivanov.decompose.value.Value
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementViewModel
import de.taldevel.trixnity.messenger.viewmodel.verification.VerificationViewModel
import kotlinx.coroutines.flow.StateFlow
import net.alvetra.trixnity.core.model.events.m.room.RoomMessageEventContent

/** A message (`m.room.message`), by its kind. */
sealed interface RoomMessageTimelineElementViewModel : TimelineElementViewModel<RoomMessageEventContent> {
    sealed interface TextBased : RoomMessageTimelineElementViewModel {
        val body: String

        data class Text(override val body: String) : TextBased
        data class Notice(override val body: String) : TextBased
        data class Emote(override val body: String) : TextBased
    }

    /** `m.location`: a place given by its `geo:` URI. */
    data class Location(val body: String, val geoUri: String) : RoomMessageTimelineElementViewModel

    /** A kind of message this app does not show; its [fallbackBody] stands in. */
    data class Unknown(val fallbackBody: String) : RoomMessageTimelineElementViewModel

    /** `m.key.verification.request`: its verification's steps in [stack] while [isActive], then whether it succeeded and why. */
    interface VerificationRequest : RoomMessageTimelineElementViewModel {
        val isActive: StateFlow<Boolean>
        val reachedEndState: StateFlow<Pair<Boolean, String>?>
        val stack: Value<ChildStack<*, VerificationViewModel>>

        /** Cancels the verification. */
        fun close()
    }
}
