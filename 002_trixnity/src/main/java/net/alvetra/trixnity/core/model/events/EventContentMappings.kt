/*
 * Keeps a registry that links event type strings to content classes and their serializers.
 * ClientEventSerializer uses decode when reading and encode when writing, and typeOf gives the
 * type for a content object. Every lookup is a linear search in which the first match wins.
 * register puts new entries at the front, so they override the built-in entries for both type and
 * class lookups. Content with no mapping, or that fails to decode, becomes UnknownEventContent,
 * which writes back its raw JSON.
 */
package net.alvetra.trixnity.core.model.events

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import net.alvetra.trixnity.core.model.events.m.DirectEventContent
import net.alvetra.trixnity.core.model.events.m.FullyReadEventContent
import net.alvetra.trixnity.core.model.events.m.IgnoredUserListEventContent
import net.alvetra.trixnity.core.model.events.m.PresenceEventContent
import net.alvetra.trixnity.core.model.events.m.PushRulesEventContent
import net.alvetra.trixnity.core.model.events.m.ReactionEventContent
import net.alvetra.trixnity.core.model.events.m.ReceiptEventContent
import net.alvetra.trixnity.core.model.events.m.RoomKeyEventContent
import net.alvetra.trixnity.core.model.events.m.TypingEventContent
import net.alvetra.trixnity.core.model.events.m.room.AvatarEventContent
import net.alvetra.trixnity.core.model.events.m.room.CanonicalAliasEventContent
import net.alvetra.trixnity.core.model.events.m.room.CreateEventContent
import net.alvetra.trixnity.core.model.events.m.room.EncryptedEventContent
import net.alvetra.trixnity.core.model.events.m.room.EncryptedEventContentSerializer
import net.alvetra.trixnity.core.model.events.m.room.EncryptionEventContent
import net.alvetra.trixnity.core.model.events.m.room.HistoryVisibilityEventContent
import net.alvetra.trixnity.core.model.events.m.room.JoinRulesEventContent
import net.alvetra.trixnity.core.model.events.m.room.MemberEventContent
import net.alvetra.trixnity.core.model.events.m.room.NameEventContent
import net.alvetra.trixnity.core.model.events.m.room.PowerLevelsEventContent
import net.alvetra.trixnity.core.model.events.m.room.RedactionEventContent
import net.alvetra.trixnity.core.model.events.m.room.RoomMessageEventContent
import net.alvetra.trixnity.core.model.events.m.room.TopicEventContent
import kotlin.reflect.KClass

/**
 * One registry entry. type is matched when decoding by string, and kClass is matched by isInstance
 * when encoding or naming the type; serializer has to handle instances of kClass.
 */
class EventContentMapping<C : EventContent>(
    val type: String,
    val kClass: KClass<C>,
    val serializer: KSerializer<C>,
)

/** Which content class and serializer belong to which event type. */
object EventContentMappings {
    /**
     * Order matters because find returns the first hit. isInstance also matches subtypes, so any
     * RoomMessageEventContent variant, such as Text, finds the "m.room.message" entry, and either
     * encrypted variant finds "m.room.encrypted", which uses the hand-written polymorphic
     * serializer.
     */
    private val mappings: MutableList<EventContentMapping<*>> = mutableListOf(
        EventContentMapping("m.room.message", RoomMessageEventContent::class, RoomMessageEventContent.serializer()),
        EventContentMapping("m.reaction", ReactionEventContent::class, ReactionEventContent.serializer()),
        EventContentMapping("m.room.redaction", RedactionEventContent::class, RedactionEventContent.serializer()),
        EventContentMapping("m.room.create", CreateEventContent::class, CreateEventContent.serializer()),
        EventContentMapping("m.room.name", NameEventContent::class, NameEventContent.serializer()),
        EventContentMapping("m.room.topic", TopicEventContent::class, TopicEventContent.serializer()),
        EventContentMapping("m.room.avatar", AvatarEventContent::class, AvatarEventContent.serializer()),
        EventContentMapping(
            "m.room.canonical_alias", CanonicalAliasEventContent::class, CanonicalAliasEventContent.serializer()
        ),
        EventContentMapping("m.room.encryption", EncryptionEventContent::class, EncryptionEventContent.serializer()),
        EventContentMapping("m.room.join_rules", JoinRulesEventContent::class, JoinRulesEventContent.serializer()),
        EventContentMapping(
            "m.room.history_visibility", HistoryVisibilityEventContent::class,
            HistoryVisibilityEventContent.serializer()
        ),
        EventContentMapping("m.room.member", MemberEventContent::class, MemberEventContent.serializer()),
        EventContentMapping("m.room.power_levels", PowerLevelsEventContent::class, PowerLevelsEventContent.serializer()),
        EventContentMapping("m.presence", PresenceEventContent::class, PresenceEventContent.serializer()),
        EventContentMapping("m.typing", TypingEventContent::class, TypingEventContent.serializer()),
        EventContentMapping("m.receipt", ReceiptEventContent::class, ReceiptEventContent.serializer()),
        EventContentMapping("m.fully_read", FullyReadEventContent::class, FullyReadEventContent.serializer()),
        EventContentMapping(
            "m.ignored_user_list", IgnoredUserListEventContent::class, IgnoredUserListEventContent.serializer()
        ),
        EventContentMapping("m.direct", DirectEventContent::class, DirectEventContent.serializer()),
        EventContentMapping("m.push_rules", PushRulesEventContent::class, PushRulesEventContent.serializer()),
        EventContentMapping("m.room.encrypted", EncryptedEventContent::class, EncryptedEventContentSerializer),
        EventContentMapping("m.room_key", RoomKeyEventContent::class, RoomKeyEventContent.serializer()),
    )

    /** Adds mappings of another part (push rules, keys, verification). */
    fun register(vararg mapping: EventContentMapping<*>) {
        // Inserts at index 0, ahead of everything already in the list; registering a second
        // "m.room.message" mapping makes decode, encode and typeOf use the new one.
        mappings.addAll(0, mapping.toList())
    }

    /**
     * Unknown and redacted content carry their own type. Any other content takes the type of the
     * first mapping whose class it is an instance of, and throws if no mapping matches.
     */
    fun typeOf(content: EventContent): String = when (content) {
        is UnknownEventContent -> content.eventType
        is RedactedEventContent -> content.eventType
        else -> mappings.find { it.kClass.isInstance(content) }?.type
            ?: throw IllegalArgumentException("no event type for ${content::class}")
    }

    /**
     * Null when no mapping has this type.
     */
    fun serializerOf(type: String): KSerializer<out EventContent>? = mappings.find { it.type == type }?.serializer

    fun decode(json: Json, type: String, content: JsonObject): EventContent {
        // An unmapped type keeps its content as raw JSON under that type rather than failing.
        val serializer = serializerOf(type) ?: return UnknownEventContent(content, type)
        // A content that does not fit its class falls back to UnknownEventContent, so one bad
        // event does not fail the whole parse.
        return try {
            json.decodeFromJsonElement(serializer, content)
        } catch (exception: SerializationException) {
            UnknownEventContent(content, type)
        } catch (exception: IllegalArgumentException) {
            UnknownEventContent(content, type)
        }
    }

    /**
     * UnknownEventContent returns its raw object unchanged, and RedactedEventContent writes an
     * empty object.
     */
    @Suppress("UNCHECKED_CAST")
    fun encode(json: Json, content: EventContent): JsonObject = when (content) {
        is UnknownEventContent -> content.raw
        is RedactedEventContent -> JsonObject(emptyMap())
        else -> {
            // Because of type erasure, the cast checks only that the value is an
            // EventContentMapping, so the elvis branch runs only when find matched nothing.
            val mapping = mappings.find { it.kClass.isInstance(content) } as? EventContentMapping<EventContent>
                ?: throw IllegalArgumentException("no event type for ${content::class}")
            // The serializer has to produce a JSON object; the inline value-class contents
            // serialize as their inner map, which is one.
            json.encodeToJsonElement(mapping.serializer, content).jsonObject
        }
    }
}
