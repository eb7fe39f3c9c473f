/*
 * Models a user's push rules and converts them to and from JSON with kotlinx.serialization. Rules
 * and rule sets use generated serializers. Actions and conditions use hand-written serializers
 * that first read a raw JsonElement and then pick a case by its shape or by its kind field. Both
 * keep anything they cannot map as an Unknown that holds the original JSON and write that JSON
 * back unchanged, so newer rule content survives a decode and encode. They cast the decoder and
 * encoder to their Json variants, so they work only with kotlinx Json.
 */
package net.alvetra.trixnity.core.model.push

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/** The kinds of push rules, in the order the server evaluates them. */
@Serializable
enum class PushRuleKind {
    /**
     * Declaration order, and with it ordinal and compareTo, follows the evaluation order; the
     * serial names match the field names of PushRuleSet.
     */
    @SerialName("override") OVERRIDE,
    @SerialName("content") CONTENT,
    @SerialName("room") ROOM,
    @SerialName("sender") SENDER,
    @SerialName("underride") UNDERRIDE,
}

/** One push rule. */
@Serializable
data class PushRule(
    @SerialName("rule_id") val ruleId: String,
    val default: Boolean,
    val enabled: Boolean,
    val actions: List<PushAction>,
    val conditions: List<PushCondition>? = null,
    val pattern: String? = null,
)

/** The push rules of one scope, by kind. */
@Serializable
data class PushRuleSet(
    val override: List<PushRule>? = null,
    val content: List<PushRule>? = null,
    val room: List<PushRule>? = null,
    val sender: List<PushRule>? = null,
    val underride: List<PushRule>? = null,
)

/** What a matching rule does: a plain string or a `set_tweak` object. */
@Serializable(with = PushActionSerializer::class)
sealed interface PushAction {
    data object Notify : PushAction
    data object DontNotify : PushAction
    data object Coalesce : PushAction

    /** `{"set_tweak": tweak, "value": value}`, e.g. `sound` or `highlight`. */
    data class SetTweak(val tweak: String, val value: JsonElement? = null) : PushAction

    /** An action of a newer spec, kept as it came. */
    data class Unknown(val raw: JsonElement) : PushAction
}

object PushActionSerializer : KSerializer<PushAction> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("PushAction")

    /**
     * Strings map to the three known actions, and an object with a string set_tweak becomes
     * SetTweak. Everything else becomes Unknown, including numbers, null, arrays and objects
     * without set_tweak.
     */
    override fun deserialize(decoder: Decoder): PushAction {
        decoder as JsonDecoder
        val element = decoder.decodeJsonElement()
        // contentOrNull is null for JsonNull, so a null action falls to Unknown; a number such as
        // 5 yields "5" and also ends as Unknown.
        if (element is JsonPrimitive) return when (element.contentOrNull) {
            "notify" -> PushAction.Notify
            "dont_notify" -> PushAction.DontNotify
            "coalesce" -> PushAction.Coalesce
            else -> PushAction.Unknown(element)
        }
        val tweak = ((element as? JsonObject)?.get("set_tweak") as? JsonPrimitive)?.contentOrNull
            ?: return PushAction.Unknown(element)
        // The cast above already proved that element is a JsonObject, so jsonObject cannot fail
        // here. A missing value gives null, but an explicit "value": null gives JsonNull, so
        // {"set_tweak":"highlight","value":null} keeps its null when written back out.
        return PushAction.SetTweak(tweak, element.jsonObject["value"])
    }

    override fun serialize(encoder: Encoder, value: PushAction) {
        encoder as JsonEncoder
        encoder.encodeJsonElement(
            when (value) {
                PushAction.Notify -> JsonPrimitive("notify")
                PushAction.DontNotify -> JsonPrimitive("dont_notify")
                PushAction.Coalesce -> JsonPrimitive("coalesce")
                is PushAction.SetTweak -> buildJsonObject {
                    put("set_tweak", JsonPrimitive(value.tweak))
                    // A null value leaves the key out, so SetTweak("highlight") encodes as
                    // {"set_tweak":"highlight"}.
                    value.value?.let { put("value", it) }
                }
                is PushAction.Unknown -> value.raw
            }
        )
    }
}

/** A condition of a push rule, told apart by its `kind`. */
@Serializable(with = PushConditionSerializer::class)
sealed interface PushCondition {
    /**
     * Its generated serializer is used only by PushConditionSerializer, on the object with kind
     * removed.
     */
    @Serializable
    data class EventMatch(val key: String, val pattern: String) : PushCondition

    data object ContainsDisplayName : PushCondition

    /** `is`: a count with an optional prefix `==`, `<`, `>`, `>=` or `<=`. */
    @Serializable
    data class RoomMemberCount(@SerialName("is") val isCondition: String) : PushCondition

    @Serializable
    data class SenderNotificationPermission(val key: String) : PushCondition

    /** `value`: a string, number, boolean or null. */
    @Serializable
    data class EventPropertyIs(val key: String, val value: JsonPrimitive) : PushCondition

    /** A condition of a kind this client does not know, kept as it came. */
    data class Unknown(val raw: JsonObject) : PushCondition
}

object PushConditionSerializer : KSerializer<PushCondition> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("PushCondition")

    override fun deserialize(decoder: Decoder): PushCondition {
        decoder as JsonDecoder
        // jsonObject throws IllegalArgumentException for a non-object element. This happens before
        // the try below, so such input fails instead of becoming Unknown.
        val raw = decoder.decodeJsonElement().jsonObject
        // Strips kind because none of the condition classes has such a property. Without this, the
        // generated serializers would fail under a Json that rejects unknown keys.
        val fields = JsonObject(raw - "kind")
        // The fields are decoded with the caller's Json, so its settings also apply to this nested
        // decoding.
        val json = decoder.json
        return try {
            // A missing or non-string kind gives null and lands in the else branch as Unknown.
            when ((raw["kind"] as? JsonPrimitive)?.contentOrNull) {
                "event_match" -> json.decodeFromJsonElement(PushCondition.EventMatch.serializer(), fields)
                "contains_display_name" -> PushCondition.ContainsDisplayName
                "room_member_count" -> json.decodeFromJsonElement(PushCondition.RoomMemberCount.serializer(), fields)
                "sender_notification_permission" ->
                    json.decodeFromJsonElement(PushCondition.SenderNotificationPermission.serializer(), fields)
                "event_property_is" -> json.decodeFromJsonElement(PushCondition.EventPropertyIs.serializer(), fields)
                else -> PushCondition.Unknown(raw)
            }
        } catch (exception: SerializationException) {
            // A known kind with missing or mistyped fields, such as event_match without pattern,
            // is kept as Unknown holding the whole original object, kind included.
            PushCondition.Unknown(raw)
        } catch (exception: IllegalArgumentException) {
            PushCondition.Unknown(raw)
        }
    }

    override fun serialize(encoder: Encoder, value: PushCondition) {
        encoder as JsonEncoder
        val json = encoder.json
        // Each branch pairs the kind string with the class's generated JSON object. Unknown
        // returns early and writes its raw object as it is, since that object already carries its
        // own kind.
        val (kind, fields) = when (value) {
            is PushCondition.EventMatch ->
                "event_match" to json.encodeToJsonElement(PushCondition.EventMatch.serializer(), value)
            PushCondition.ContainsDisplayName -> "contains_display_name" to JsonObject(emptyMap())
            is PushCondition.RoomMemberCount ->
                "room_member_count" to json.encodeToJsonElement(PushCondition.RoomMemberCount.serializer(), value)
            is PushCondition.SenderNotificationPermission -> "sender_notification_permission" to
                json.encodeToJsonElement(PushCondition.SenderNotificationPermission.serializer(), value)
            is PushCondition.EventPropertyIs ->
                "event_property_is" to json.encodeToJsonElement(PushCondition.EventPropertyIs.serializer(), value)
            is PushCondition.Unknown -> return encoder.encodeJsonElement(value.raw)
        }
        // kind is written first, then the fields: RoomMemberCount("<2") becomes
        // {"kind":"room_member_count","is":"<2"}.
        encoder.encodeJsonElement(buildJsonObject {
            put("kind", JsonPrimitive(kind))
            fields.jsonObject.forEach { (key, element) -> put(key, element) }
        })
    }
}
