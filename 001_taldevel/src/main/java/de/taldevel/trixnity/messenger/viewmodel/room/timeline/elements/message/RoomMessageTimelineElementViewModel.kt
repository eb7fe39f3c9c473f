package de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.message

import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementViewModel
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
}
