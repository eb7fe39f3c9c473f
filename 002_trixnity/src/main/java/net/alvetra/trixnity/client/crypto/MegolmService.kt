package net.alvetra.trixnity.client.crypto

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import net.alvetra.trixnity.client.store.EntryRepository
import net.alvetra.trixnity.core.model.EventId
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.events.ClientEvent
import net.alvetra.trixnity.core.model.events.EventContent
import net.alvetra.trixnity.core.model.events.EventContentMappings
import net.alvetra.trixnity.core.model.events.MessageEventContent
import net.alvetra.trixnity.core.model.events.m.RoomKeyEventContent
import net.alvetra.trixnity.core.model.events.m.room.EncryptedEventContent
import net.alvetra.trixnity.core.model.events.m.room.EncryptedEventContent.MegolmEncryptedEventContent
import net.alvetra.trixnity.core.model.events.m.room.EncryptionEventContent
import net.alvetra.trixnity.core.model.events.m.room.MemberEventContent
import net.alvetra.trixnity.core.model.events.m.room.Membership
import net.alvetra.trixnity.crypto.olm.OlmException
import net.alvetra.trixnity.crypto.olm.OlmInboundGroupSession
import net.alvetra.trixnity.crypto.olm.OlmOutboundGroupSession

/** Why an encrypted room event has no readable content. */
sealed class DecryptionException(message: String) : Exception(message) {
    /** The key of the event's Megolm session has not come (yet); the event is decrypted again when it does. */
    class WaitingForKeys(val sessionId: String) : DecryptionException("waiting for the key of session $sessionId")

    /** The event can not be decrypted with the key there is. */
    class Failed(reason: String) : DecryptionException(reason)
}

/** The key of one Megolm session of a room, as received, pickled; [backupVersion]: the key backup that holds it. */
@Serializable
data class StoredInboundGroupSession(
    val roomId: RoomId,
    val sessionId: String,
    val senderKey: String,
    val senderSigningKey: String,
    val firstKnownIndex: Long,
    val pickled: String,
    val backupVersion: String? = null,
)

/**
 * Megolm for encrypted rooms: one outbound session per room whose key goes to the devices of the members
 * as Olm-encrypted `m.room_key`s (a new session once a device that has the key is no longer a member's, or
 * as the room's `m.room.encryption` rotation settings say), the inbound sessions of all senders, and the
 * encryption and decryption of room events. [state] answers a room's current state events.
 */
class MegolmService(
    private val ownUserId: UserId,
    private val ownDeviceId: String,
    private val olm: OlmService,
    private val entries: EntryRepository,
    private val json: Json,
    private val state: (RoomId) -> Collection<ClientEvent>,
) {
    private val mutex = Mutex()
    private val decryptedIndexes = mutableMapOf<String, EventId>()

    @Serializable
    private data class StoredOutboundGroupSession(
        val pickled: String,
        val createdAt: Long,
        val sharedWith: Map<UserId, Set<String>> = mapOf(),
    )

    /** Encrypts [content] for the room, first sharing the session's key with member devices that lack it. */
    suspend fun encrypt(roomId: RoomId, content: MessageEventContent): MegolmEncryptedEventContent = mutex.withLock {
        val events = state(roomId)
        val settings = events.firstNotNullOfOrNull { it.content as? EncryptionEventContent }
        checkNotNull(settings) { "room is not encrypted" }
        val members = events.filter {
            it.type == MEMBER && (it.content as? MemberEventContent)?.membership.let { m -> m == Membership.JOIN || m == Membership.INVITE }
        }.mapNotNull { it.stateKey?.let(::UserId) }.toSet()
        val devices = olm.getDeviceKeys(members + ownUserId).values.flatMap { it.values }
            .filterNot { it.userId == ownUserId && it.deviceId == ownDeviceId }
        val present = devices.groupBy({ it.userId }, { it.deviceId })
        val stored = entries.get(OUTBOUND, roomId.full)
            ?.let { json.decodeFromString(StoredOutboundGroupSession.serializer(), it) }
            ?.takeUnless { stored ->
                val index = OlmOutboundGroupSession.unpickle(olm.pickleKey, stored.pickled).use { it.messageIndex }
                System.currentTimeMillis() - stored.createdAt >= (settings.rotationPeriodMs ?: WEEK) ||
                    index >= (settings.rotationPeriodMsgs ?: 100) ||
                    stored.sharedWith.any { (user, ids) -> !present[user].orEmpty().containsAll(ids) }
            }
            ?: OlmOutboundGroupSession.create().use { session ->
                OlmInboundGroupSession.create(session.sessionKey).use { addInbound(roomId, it, olm.identityKey, olm.signingKey) }
                StoredOutboundGroupSession(session.pickle(olm.pickleKey), System.currentTimeMillis())
            }
        OlmOutboundGroupSession.unpickle(olm.pickleKey, stored.pickled).use { session ->
            val lacking = devices.filter { it.deviceId !in stored.sharedWith[it.userId].orEmpty() }
            val reached = if (lacking.isEmpty()) listOf() else
                olm.sendEncrypted(RoomKeyEventContent(roomId, session.sessionId, session.sessionKey), lacking)
            val sharedWith = (stored.sharedWith.keys + reached.map { it.userId }).associateWith { user ->
                stored.sharedWith[user].orEmpty() + reached.filter { it.userId == user }.map { it.deviceId }
            }
            val payload = buildJsonObject {
                put("type", EventContentMappings.typeOf(content))
                put("content", EventContentMappings.encode(json, content))
                put("room_id", roomId.full)
            }
            val ciphertext = session.encrypt(payload.toString())
            val record = stored.copy(pickled = session.pickle(olm.pickleKey), sharedWith = sharedWith)
            entries.save(OUTBOUND, roomId.full, value = json.encodeToString(StoredOutboundGroupSession.serializer(), record))
            MegolmEncryptedEventContent(ciphertext, session.sessionId, olm.identityKey, ownDeviceId)
        }
    }

    /** The content of a Megolm-encrypted room event, or why there is none ([DecryptionException]). */
    suspend fun decrypt(event: ClientEvent): Result<EventContent> = mutex.withLock {
        runCatching {
            val content = event.content as MegolmEncryptedEventContent
            val roomId = checkNotNull(event.roomId)
            val stored = inbound(roomId, content.sessionId) ?: throw DecryptionException.WaitingForKeys(content.sessionId)
            if (content.senderKey != null && content.senderKey != stored.senderKey) {
                throw DecryptionException.Failed("the session is of another device")
            }
            val message = OlmInboundGroupSession.unpickle(olm.pickleKey, stored.pickled).use { session ->
                try {
                    session.decrypt(content.ciphertext)
                } catch (exception: OlmException) {
                    if (exception.message?.contains("UNKNOWN_MESSAGE_INDEX") == true) {
                        throw DecryptionException.WaitingForKeys(content.sessionId)
                    }
                    throw DecryptionException.Failed(exception.message ?: "")
                }
            }
            val replayed = decryptedIndexes.put("${content.sessionId}|${message.index}", checkNotNull(event.id))
            if (replayed != null && replayed != event.id) throw DecryptionException.Failed("message index used twice")
            val payload = json.parseToJsonElement(message.plaintext).jsonObject
            if (payload["room_id"]?.jsonPrimitive?.content != roomId.full) throw DecryptionException.Failed("of another room")
            val type = payload["type"]?.jsonPrimitive?.content ?: throw DecryptionException.Failed("no event type")
            EventContentMappings.decode(json, type, payload["content"]?.jsonObject ?: throw DecryptionException.Failed("no content"))
        }
    }

    /** Stores the Megolm keys among the (decrypted) to-device [events]; answers their rooms and session ids. */
    suspend fun processRoomKeys(events: List<ToDeviceEvent>): List<Pair<RoomId, String>> = mutex.withLock {
        events.mapNotNull { toDevice ->
            val content = toDevice.event.content as? RoomKeyEventContent ?: return@mapNotNull null
            if (content.algorithm != EncryptedEventContent.MEGOLM) return@mapNotNull null
            val senderKey = toDevice.senderKey ?: return@mapNotNull null
            val senderSigningKey = toDevice.senderSigningKey ?: return@mapNotNull null
            runCatching {
                OlmInboundGroupSession.create(content.sessionKey).use { session ->
                    check(session.sessionId == content.sessionId)
                    addInbound(content.roomId, session, senderKey, senderSigningKey)
                }
            }.getOrNull()
        }
    }

    /** Stores a session key that came from the backup [backupVersion]; answers the room and session id if it was new. */
    internal suspend fun importInbound(
        roomId: RoomId,
        session: OlmInboundGroupSession,
        senderKey: String,
        senderSigningKey: String,
        backupVersion: String,
    ): Pair<RoomId, String>? = mutex.withLock { addInbound(roomId, session, senderKey, senderSigningKey, backupVersion) }

    /** All stored session keys. */
    internal suspend fun allInbound(): List<StoredInboundGroupSession> = mutex.withLock {
        entries.getAll(INBOUND).values.map { json.decodeFromString(StoredInboundGroupSession.serializer(), it) }
    }

    /** Notes that [sessions] are in the backup [version], unless they changed meanwhile. */
    internal suspend fun markBackedUp(sessions: List<StoredInboundGroupSession>, version: String) = mutex.withLock {
        sessions.filter { inbound(it.roomId, it.sessionId)?.pickled == it.pickled }
            .forEach { saveInbound(it.copy(backupVersion = version)) }
    }

    /** Stores [session] unless a key of it with an earlier or the same first index is there; answers the room and session id if stored. */
    private suspend fun addInbound(
        roomId: RoomId,
        session: OlmInboundGroupSession,
        senderKey: String,
        senderSigningKey: String,
        backupVersion: String? = null,
    ): Pair<RoomId, String>? {
        val known = inbound(roomId, session.sessionId)
        if (known != null && (known.senderKey != senderKey || known.firstKnownIndex <= session.firstKnownIndex)) return null
        val record = StoredInboundGroupSession(
            roomId, session.sessionId, senderKey, senderSigningKey, session.firstKnownIndex, session.pickle(olm.pickleKey), backupVersion,
        )
        saveInbound(record)
        return roomId to session.sessionId
    }

    private suspend fun inbound(roomId: RoomId, sessionId: String): StoredInboundGroupSession? =
        entries.get(INBOUND, "$roomId|$sessionId")?.let { json.decodeFromString(StoredInboundGroupSession.serializer(), it) }

    private suspend fun saveInbound(record: StoredInboundGroupSession) = entries.save(
        INBOUND, "${record.roomId}|${record.sessionId}", record.roomId.full,
        json.encodeToString(StoredInboundGroupSession.serializer(), record),
    )

    companion object {
        private const val OUTBOUND = "megolmOutbound"
        private const val INBOUND = "megolmInbound"
        private const val MEMBER = "m.room.member"
        private const val WEEK = 7 * 24 * 60 * 60 * 1000L
    }
}
