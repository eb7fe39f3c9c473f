/*
 * Models the m.relates_to object that messages and reactions share. rel_type takes one of the
 * constants below, event_id names the target, key holds a reaction's text, and a reply uses the
 * nested m.in_reply_to object instead.
 */
package net.alvetra.trixnity.core.model.events.m

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.alvetra.trixnity.core.model.EventId
import net.alvetra.trixnity.core.model.events.MessageEventContent

/** `m.relates_to`: a reply (`m.in_reply_to`), an edit (`m.replace`), a reaction (`m.annotation`) or a thread. */
@Serializable
data class RelatesTo(
    @SerialName("rel_type") val relationType: String? = null,
    @SerialName("event_id") val eventId: EventId? = null,
    val key: String? = null,
    @SerialName("m.in_reply_to") val replyTo: ReplyTo? = null,
) {
    /**
     * The event id is required.
     */
    @Serializable
    data class ReplyTo(@SerialName("event_id") val eventId: EventId)

    /**
     * These are rel_type values; a reply is marked by replyTo, not by one of these.
     */
    companion object {
        const val REPLACE = "m.replace"
        const val ANNOTATION = "m.annotation"
        const val THREAD = "m.thread"
        const val REFERENCE = "m.reference"
    }
}

/** `m.reaction` */
@Serializable
data class ReactionEventContent(
    @SerialName("m.relates_to") val relatesTo: RelatesTo,
) : MessageEventContent
