/*
 * Serializable content types for room state events and redactions, each mapped to its JSON field
 * names with kotlinx.serialization. Most fields have defaults or are nullable, so a missing key
 * decodes to that default instead of failing. Join rules use a hand-written string serializer that
 * keeps rule strings it does not know as Unknown. History visibility and membership are plain
 * enums, so an unlisted string makes decoding fail.
 */
package net.alvetra.trixnity.core.model.events.m.room

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import net.alvetra.trixnity.core.model.EventId
import net.alvetra.trixnity.core.model.RoomAliasId
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.events.MessageEventContent
import net.alvetra.trixnity.core.model.events.StateEventContent

/** `m.room.create` */
@Serializable
data class CreateEventContent(
    val creator: UserId? = null,
    @SerialName("room_version") val roomVersion: String? = null,
    val type: String? = null,
) : StateEventContent

/** `m.room.name` */
@Serializable
data class NameEventContent(val name: String = "") : StateEventContent

/** `m.room.topic` */
@Serializable
data class TopicEventContent(val topic: String = "") : StateEventContent

/** `m.room.avatar` */
@Serializable
data class AvatarEventContent(val url: String? = null) : StateEventContent

/** `m.room.canonical_alias` */
@Serializable
data class CanonicalAliasEventContent(
    val alias: RoomAliasId? = null,
    @SerialName("alt_aliases") val aliases: Set<RoomAliasId> = setOf(),
) : StateEventContent

/** `m.room.encryption` */
@Serializable
data class EncryptionEventContent(
    val algorithm: String = EncryptedEventContent.MEGOLM,
    @SerialName("rotation_period_ms") val rotationPeriodMs: Long? = null,
    @SerialName("rotation_period_msgs") val rotationPeriodMsgs: Long? = null,
) : StateEventContent

/** `m.room.join_rules` */
@Serializable
data class JoinRulesEventContent(
    @SerialName("join_rule") val joinRule: JoinRule,
) : StateEventContent {
    /**
     * The custom serializer writes a rule as its bare name string, not as an object, and reads any
     * string back through of.
     */
    @Serializable(with = JoinRuleSerializer::class)
    sealed class JoinRule(val name: String) {
        data object Public : JoinRule("public")
        data object Knock : JoinRule("knock")
        data object Invite : JoinRule("invite")
        data object Private : JoinRule("private")
        data object Restricted : JoinRule("restricted")
        data object KnockRestricted : JoinRule("knock_restricted")
        /**
         * Holds a rule string outside the six known ones so it survives a round trip: "foo"
         * decodes to Unknown("foo") and encodes back to "foo". An Unknown built in code with a
         * known name, such as Unknown("public"), encodes as "public" but decodes as Public, so the
         * two are not equal after the round trip.
         */
        data class Unknown(val value: String) : JoinRule(value)

        companion object {
            /**
             * Searches the six known objects by exact, case-sensitive name, so "Public" becomes
             * Unknown("Public").
             */
            fun of(name: String): JoinRule =
                listOf(Public, Knock, Invite, Private, Restricted, KnockRestricted).find { it.name == name }
                    ?: Unknown(name)
        }
    }
}

object JoinRuleSerializer : KSerializer<JoinRulesEventContent.JoinRule> {
    override val descriptor = PrimitiveSerialDescriptor("JoinRule", PrimitiveKind.STRING)
    /**
     * An unknown string never fails here; it becomes Unknown.
     */
    override fun deserialize(decoder: Decoder) = JoinRulesEventContent.JoinRule.of(decoder.decodeString())
    override fun serialize(encoder: Encoder, value: JoinRulesEventContent.JoinRule) = encoder.encodeString(value.name)
}

/** `m.room.history_visibility` */
@Serializable
data class HistoryVisibilityEventContent(
    @SerialName("history_visibility") val historyVisibility: HistoryVisibility,
) : StateEventContent {
    /**
     * Unlike JoinRule, an unlisted string here makes decoding of the whole content throw a
     * SerializationException, because generated enum serializers accept only the listed serial
     * names.
     */
    @Serializable
    enum class HistoryVisibility {
        @SerialName("invited") INVITED,
        @SerialName("joined") JOINED,
        @SerialName("shared") SHARED,
        @SerialName("world_readable") WORLD_READABLE,
    }
}

/**
 * Decodes the same way: only the five listed strings are accepted, and any other membership value
 * fails decoding of the MemberEventContent that holds it.
 */
@Serializable
enum class Membership {
    @SerialName("invite") INVITE,
    @SerialName("join") JOIN,
    @SerialName("knock") KNOCK,
    @SerialName("leave") LEAVE,
    @SerialName("ban") BAN,
}

/** `m.room.member`, with the user id as state key. */
@Serializable
data class MemberEventContent(
    val membership: Membership,
    @SerialName("displayname") val displayName: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("is_direct") val isDirect: Boolean? = null,
    val reason: String? = null,
) : StateEventContent

/** `m.room.power_levels` */
@Serializable
data class PowerLevelsEventContent(
    val ban: Long = 50,
    val events: Map<String, Long> = mapOf(),
    @SerialName("events_default") val eventsDefault: Long = 0,
    val invite: Long = 0,
    val kick: Long = 50,
    val redact: Long = 50,
    @SerialName("state_default") val stateDefault: Long = 50,
    val users: Map<UserId, Long> = mapOf(),
    @SerialName("users_default") val usersDefault: Long = 0,
) : StateEventContent

/** `m.room.redaction` */
@Serializable
data class RedactionEventContent(
    val redacts: EventId? = null,
    val reason: String? = null,
) : MessageEventContent
