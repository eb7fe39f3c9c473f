/*
 * Holds one Matrix event and converts it to and from JSON by hand through ClientEventSerializer.
 * On reading, the serializer takes the top-level fields, then picks the content class through
 * EventContentMappings by the event's type; an event marked as redacted gets RedactedEventContent
 * instead. On writing, it rebuilds the same keys and leaves out the optional fields that are null.
 */
package net.alvetra.trixnity.core.model.events

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import net.alvetra.trixnity.core.model.EventId
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId

/**
 * One event as the client-server API carries it (room events, state, stripped state, ephemeral,
 * account data and to-device events share this shape; absent fields are null).
 */
@Serializable(with = ClientEventSerializer::class)
data class ClientEvent(
    val type: String,
    val content: EventContent,
    val id: EventId? = null,
    val sender: UserId? = null,
    val roomId: RoomId? = null,
    val originTimestamp: Long? = null,
    val stateKey: String? = null,
    val unsigned: JsonObject? = null,
) {
    /**
     * Any non-null state key counts, the empty string included.
     */
    val isState: Boolean get() = stateKey != null
    /**
     * Null when unsigned is missing, has no transaction_id, or holds JSON null there.
     */
    val transactionId: String? get() = unsigned?.get("transaction_id")?.jsonPrimitive?.contentOrNull
    /**
     * Only checks whether the key is present; its value is not read.
     */
    val isRedacted: Boolean get() = unsigned?.containsKey("redacted_because") == true
}

/**
 * Works only with JSON: both methods cast to the JSON encoder or decoder, so any other format
 * fails with a ClassCastException.
 */
object ClientEventSerializer : KSerializer<ClientEvent> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("ClientEvent")

    override fun deserialize(decoder: Decoder): ClientEvent {
        decoder as JsonDecoder
        val obj = decoder.decodeJsonElement().jsonObject
        // Gives null for a missing key, a JSON null or a nested object or array; a number or
        // boolean gives its text.
        fun string(key: String) = (obj[key] as? JsonPrimitive)?.contentOrNull
        // A missing or non-string type becomes an empty string instead of failing the decode.
        val type = string("type") ?: ""
        val unsigned = obj["unsigned"] as? JsonObject
        // An absent or non-object content becomes an empty object, so content decoding still runs;
        // a content class with required fields then falls back to UnknownEventContent.
        val contentJson = obj["content"] as? JsonObject ?: JsonObject(emptyMap())
        // The redaction check comes first, so whatever content remains on a redacted event is
        // never decoded.
        val content =
            if (unsigned?.containsKey("redacted_because") == true) RedactedEventContent(type)
            else EventContentMappings.decode(decoder.json, type, contentJson)
        return ClientEvent(
            type = type,
            content = content,
            id = string("event_id")?.let(::EventId),
            sender = string("sender")?.let(::UserId),
            roomId = string("room_id")?.let(::RoomId),
            originTimestamp = (obj["origin_server_ts"] as? JsonPrimitive)?.longOrNull,
            stateKey = string("state_key"),
            unsigned = unsigned,
        )
    }

    /**
     * type and content are always written; every other key is written only when its field is
     * non-null.
     */
    override fun serialize(encoder: Encoder, value: ClientEvent) {
        encoder as JsonEncoder
        encoder.encodeJsonElement(buildJsonObject {
            put("type", JsonPrimitive(value.type))
            // Throws IllegalArgumentException if the content's class has no mapping. A
            // RedactedEventContent writes an empty object, so the original content of a redacted
            // event is not written back.
            put("content", EventContentMappings.encode(encoder.json, value.content))
            value.id?.let { put("event_id", JsonPrimitive(it.full)) }
            value.sender?.let { put("sender", JsonPrimitive(it.full)) }
            value.roomId?.let { put("room_id", JsonPrimitive(it.full)) }
            value.originTimestamp?.let { put("origin_server_ts", JsonPrimitive(it)) }
            value.stateKey?.let { put("state_key", JsonPrimitive(it)) }
            // The unsigned object is written back unchanged.
            value.unsigned?.let { put("unsigned", it) }
        })
    }
}
