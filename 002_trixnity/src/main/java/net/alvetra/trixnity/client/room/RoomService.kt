/*
 * Turns each sync response into in-memory state flows and store entries, under one mutex, so
 * syncs, backward pagination, forgetting, decryption retries and loading from the store do not
 * interleave their updates. processSync handles account data and presence first, then joined,
 * invited, knocked and left rooms, updating each room's state, timeline and summary, and finally
 * passes the to-device events on. After each update, computeRoom derives name, avatar, direct flag
 * and encryption from the room's state, and saveRoom writes the result to both the flow and the
 * store. Store keys start with the room id and a '|', so loadFromStore can group entries by room.
 * Decrypted contents are kept only in memory and are computed again on load.
 */
package net.alvetra.trixnity.client.room

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import net.alvetra.trixnity.client.MatrixClientConfiguration
import net.alvetra.trixnity.client.crypto.MegolmService
import net.alvetra.trixnity.client.store.EntryRepository
import net.alvetra.trixnity.clientserverapi.client.MatrixClientServerApiClientImpl
import net.alvetra.trixnity.clientserverapi.model.rooms.GetEvents
import net.alvetra.trixnity.clientserverapi.model.sync.Sync
import net.alvetra.trixnity.core.model.EventId
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.events.ClientEvent
import net.alvetra.trixnity.core.model.events.EventContent
import net.alvetra.trixnity.core.model.events.MessageEventContent
import net.alvetra.trixnity.core.model.events.RedactedEventContent
import net.alvetra.trixnity.core.model.events.StateEventContent
import net.alvetra.trixnity.core.model.events.m.DirectEventContent
import net.alvetra.trixnity.core.model.events.m.PresenceEventContent
import net.alvetra.trixnity.core.model.events.m.ReceiptEventContent
import net.alvetra.trixnity.core.model.events.m.TypingEventContent
import net.alvetra.trixnity.core.model.events.m.room.AvatarEventContent
import net.alvetra.trixnity.core.model.events.m.room.CanonicalAliasEventContent
import net.alvetra.trixnity.core.model.events.m.room.EncryptedEventContent.MegolmEncryptedEventContent
import net.alvetra.trixnity.core.model.events.m.room.EncryptionEventContent
import net.alvetra.trixnity.core.model.events.m.room.MemberEventContent
import net.alvetra.trixnity.core.model.events.m.room.Membership
import net.alvetra.trixnity.core.model.events.m.room.NameEventContent
import net.alvetra.trixnity.core.model.events.m.room.RedactionEventContent
import net.alvetra.trixnity.core.model.events.m.room.TopicEventContent

/**
 * The rooms of the account: their state, timelines, receipts, typing and account data as the sync
 * delivers them, kept in memory as flows and written to the store. Messages to encrypted rooms are
 * encrypted and encrypted timeline events decrypted through [megolm]; decrypted contents stay in memory.
 */
class RoomService(
    private val ownUserId: UserId,
    private val api: MatrixClientServerApiClientImpl,
    private val entries: EntryRepository,
    private val json: Json,
    private val configuration: MatrixClientConfiguration,
    private val megolm: MegolmService,
) {
    /**
     * Taken by every method that changes several of the maps below in one go; the read functions
     * use the flows without it.
     */
    private val mutex = Mutex()
    private val _rooms = MutableStateFlow<Map<RoomId, Room>>(mapOf())
    val rooms: StateFlow<Map<RoomId, Room>> = _rooms.asStateFlow()
    /**
     * For each room, maps "type|stateKey" (from stateKeyOf) to the event; a later event with the
     * same key replaces the earlier one.
     */
    private val states = MutableStateFlow<Map<RoomId, Map<String, ClientEvent>>>(mapOf())
    /**
     * Each room's list is ordered by sequence, oldest first; prepended pages get sequences below
     * the first entry, so sequences may be zero or negative.
     */
    private val timelines = MutableStateFlow<Map<RoomId, List<TimelineEntry>>>(mapOf())
    /**
     * Keyed by event id across all rooms; deleteRoom removes only the ids of the deleted room's
     * timeline.
     */
    private val decrypted = MutableStateFlow<Map<EventId, Result<EventContent>>>(mapOf())
    private val _receipts = MutableStateFlow<Map<RoomId, Map<UserId, EventId>>>(mapOf())
    val receipts: StateFlow<Map<RoomId, Map<UserId, EventId>>> = _receipts.asStateFlow()
    private val _typing = MutableStateFlow<Map<RoomId, Set<UserId>>>(mapOf())
    val typing: StateFlow<Map<RoomId, Set<UserId>>> = _typing.asStateFlow()
    private val _globalAccountData = MutableStateFlow<Map<String, EventContent>>(mapOf())
    val globalAccountData: StateFlow<Map<String, EventContent>> = _globalAccountData.asStateFlow()
    private val _roomAccountData = MutableStateFlow<Map<RoomId, Map<String, EventContent>>>(mapOf())
    val roomAccountData: StateFlow<Map<RoomId, Map<String, EventContent>>> = _roomAccountData.asStateFlow()
    private val _presence = MutableStateFlow<Map<UserId, PresenceEventContent>>(mapOf())
    val presence: StateFlow<Map<UserId, PresenceEventContent>> = _presence.asStateFlow()
    /**
     * With 256 extra buffer slots, emit only suspends (while processSync still holds the mutex)
     * when a subscriber falls that far behind; events emitted while nobody collects are dropped.
     */
    private val _toDeviceEvents = MutableSharedFlow<ClientEvent>(extraBufferCapacity = 256)

    /** The to-device events of each sync, for the key and verification services. */
    val toDeviceEvents: SharedFlow<ClientEvent> = _toDeviceEvents.asSharedFlow()

    /**
     * The sequence is saved with the event, so loadFromStore can restore the order from store
     * entries that come back keyed by id.
     */
    @Serializable
    private data class TimelineEntry(val sequence: Long, val event: ClientEvent)

    fun getById(roomId: RoomId): Flow<Room?> = rooms.map { it[roomId] }.distinctUntilChanged()

    /** The room's timeline as far as it is loaded, oldest first. */
    fun getTimeline(roomId: RoomId): Flow<List<TimelineEvent>> = combine(timelines, decrypted) { all, contents ->
        all[roomId].orEmpty().map { entry ->
            val event = entry.event
            // An encrypted event with no recorded decryption gets null content, which differs from
            // a failed Result.
            TimelineEvent(event, if (event.content is MegolmEncryptedEventContent) contents[event.id] else Result.success(event.content))
        }
    }.distinctUntilChanged()

    /**
     * Maps the full timeline flow, so it emits again on every change in the room, even when the
     * searched event is the same.
     */
    fun getTimelineEvent(roomId: RoomId, eventId: EventId): Flow<TimelineEvent?> =
        getTimeline(roomId).map { events -> events.find { it.event.id == eventId } }

    /** All state events of the room, by type and state key. */
    fun getState(roomId: RoomId): Flow<Map<String, ClientEvent>> =
        states.map { it[roomId].orEmpty() }.distinctUntilChanged()

    /**
     * The default stateKey "" selects room-wide state such as m.room.name.
     */
    fun getStateEvent(roomId: RoomId, type: String, stateKey: String = ""): Flow<ClientEvent?> =
        states.map { it[roomId]?.get(stateKeyOf(type, stateKey)) }.distinctUntilChanged()

    /** The state events of one type, e.g. all `m.room.member` events. */
    fun getAllState(roomId: RoomId, type: String): Flow<List<ClientEvent>> =
        states.map { all -> all[roomId].orEmpty().values.filter { it.type == type } }.distinctUntilChanged()

    /**
     * A snapshot rather than a flow; sendMessage uses it to decide on encryption.
     */
    fun currentState(roomId: RoomId): Map<String, ClientEvent> = states.value[roomId].orEmpty()

    /** Loads older events of the room's timeline; false when its start is reached. */
    suspend fun loadBefore(roomId: RoomId): Result<Boolean> = runCatching {
        // With no known room, or with no pagination token, the result is false and no request is
        // sent.
        val room = rooms.value[roomId] ?: return@runCatching false
        val from = room.previousBatch ?: return@runCatching false
        val response = api.rooms.getEvents(
            roomId, from, GetEvents.Direction.BACKWARDS, limit = configuration.timelinePageSize,
        ).getOrThrow()
        // The request runs before the lock is taken, so syncs can proceed while it waits; only the
        // merge is locked.
        mutex.withLock {
            // Backward pages come newest first, so they are reversed before prepending: a chunk
            // [e5, e4, e3] becomes [e3, e4, e5].
            val older = response.chunk.orEmpty().map { it.copy(roomId = roomId) }.reversed()
            addToTimeline(roomId, older, prepend = true)
            // A missing end token or an empty page marks the start of the room; the result is true
            // while older events may remain.
            val complete = response.end == null || response.chunk.isNullOrEmpty()
            saveRoom(room.copy(previousBatch = response.end, timelineComplete = complete))
            !complete
        }
    }

    /** Sends a message, encrypted if the room is; it shows up in the timeline with the next sync. */
    suspend fun sendMessage(roomId: RoomId, content: MessageEventContent): Result<EventId> = runCatching {
        // Encryption is decided from the locally known m.room.encryption state event, not from
        // Room.encrypted.
        val encrypted = currentState(roomId)[stateKeyOf(ENCRYPTION, "")]?.content is EncryptionEventContent
        api.rooms.sendMessageEvent(roomId, if (encrypted) megolm.encrypt(roomId, content) else content).getOrThrow()
    }.onSuccess { eventId ->
        if (configuration.setOwnMessagesAsFullyRead) api.rooms.setReadMarkers(roomId, eventId, eventId)
    }

    suspend fun sendState(roomId: RoomId, content: StateEventContent, stateKey: String = ""): Result<EventId> =
        api.rooms.sendStateEvent(roomId, content, stateKey)

    suspend fun redact(roomId: RoomId, eventId: EventId, reason: String? = null): Result<EventId> =
        api.rooms.redactEvent(roomId, eventId, reason)

    suspend fun markAsRead(roomId: RoomId, eventId: EventId): Result<Unit> =
        api.rooms.setReadMarkers(roomId, eventId, eventId)

    /**
     * While typing, the server is given a 30 000 ms timeout; when typing stops, no timeout is
     * sent.
     */
    suspend fun setTyping(roomId: RoomId, typing: Boolean): Result<Unit> =
        api.rooms.setTyping(roomId, ownUserId, typing, if (typing) 30_000 else null)

    /** Forgets the room at the server and here. */
    suspend fun forgetRoom(roomId: RoomId): Result<Unit> = api.rooms.forgetRoom(roomId).onSuccess {
        // Local data is deleted only after the server accepted the request.
        mutex.withLock { deleteRoom(roomId) }
    }

    /**
     * Global account data comes first, so an m.direct from this same sync is already in
     * _globalAccountData when computeRoom runs for each room below.
     */
    suspend fun processSync(response: Sync.Response) = mutex.withLock {
        response.accountData?.events?.forEach { event ->
            _globalAccountData.update { it + (event.type to event.content) }
            // Stored under the event type alone, so a newer event of the same type overwrites the
            // older one.
            entries.save(GLOBAL_ACCOUNT_DATA, event.type, value = encodeEvent(event))
        }
        response.presence?.events?.forEach { event ->
            val content = event.content as? PresenceEventContent ?: return@forEach
            val sender = event.sender ?: return@forEach
            // Presence is kept in memory only and never written to the store.
            _presence.update { it + (sender to content) }
        }
        val rooms = response.rooms
        rooms?.join?.forEach { (roomId, joined) ->
            val timeline = joined.timeline
            var room = _rooms.value[roomId] ?: Room(roomId, Membership.JOIN)
            // A limited timeline leaves a gap, so the loaded timeline and its store entries are
            // dropped and pagination restarts from the new previousBatch; otherwise a room with an
            // empty timeline and no token takes the token from this sync.
            if (timeline?.limited == true) {
                timelines.update { it - roomId }
                entries.deleteByParent(TIMELINE, roomId.full)
                room = room.copy(previousBatch = timeline.previousBatch, timelineComplete = false)
            } else if (timelines.value[roomId].isNullOrEmpty() && room.previousBatch == null) {
                room = room.copy(previousBatch = timeline?.previousBatch)
            }
            // The state section is applied before the timeline's own state events, so the newer
            // timeline events win on equal keys.
            updateState(roomId, joined.state?.events.orEmpty())
            val events = timeline?.events.orEmpty().map { it.copy(roomId = roomId) }
            updateState(roomId, events.filter { it.isState })
            addToTimeline(roomId, events, prepend = false)
            // addToTimeline wrote lastEventId into _rooms, but room is a copy taken earlier;
            // copying the fields over keeps saveRoom below from overwriting them.
            _rooms.value[roomId]?.let { // the last event that addToTimeline noted
                room = room.copy(lastEventId = it.lastEventId, lastRelevantEventTimestamp = it.lastRelevantEventTimestamp)
            }
            joined.ephemeral?.events?.forEach { event -> processEphemeral(roomId, event) }
            joined.accountData?.events?.forEach { event ->
                _roomAccountData.update { it + (roomId to (it[roomId].orEmpty() + (event.type to event.content))) }
                entries.save(ROOM_ACCOUNT_DATA, "$roomId|${event.type}", roomId.full, encodeEvent(event))
            }
            // A count from the server replaces the stored one; when the count is absent, the old
            // value stays.
            joined.unreadNotifications?.notificationCount?.let { room = room.copy(unreadMessageCount = it) }
            // Each summary field that the server leaves out keeps its previous value.
            joined.summary?.let { summary ->
                room = room.copy(
                    heroes = summary.heroes ?: room.heroes,
                    joinedMemberCount = summary.joinedMemberCount ?: room.joinedMemberCount,
                    invitedMemberCount = summary.invitedMemberCount ?: room.invitedMemberCount,
                )
            }
            // Membership is set to JOIN even when the room was known as invited or left before.
            saveRoom(computeRoom(room.copy(membership = Membership.JOIN)))
        }
        rooms?.invite?.forEach { (roomId, invited) ->
            updateState(roomId, invited.inviteState?.events.orEmpty())
            // Invited and knocked rooms get state only; they receive no timeline here.
            saveRoom(computeRoom((_rooms.value[roomId] ?: Room(roomId, Membership.INVITE)).copy(membership = Membership.INVITE)))
        }
        rooms?.knock?.forEach { (roomId, knocked) ->
            updateState(roomId, knocked.knockState?.events.orEmpty())
            saveRoom(computeRoom((_rooms.value[roomId] ?: Room(roomId, Membership.KNOCK)).copy(membership = Membership.KNOCK)))
        }
        rooms?.leave?.forEach { (roomId, left) ->
            val events = left.timeline?.events.orEmpty().map { it.copy(roomId = roomId) }
            updateState(roomId, left.state?.events.orEmpty() + events.filter { it.isState })
            // Read after applying the leave state, so this is the account's latest membership,
            // such as BAN; without an own member event it defaults to LEAVE.
            val membership = ownMembership(roomId) ?: Membership.LEAVE
            // Only LEAVE removes the room; other memberships keep it and get its timeline.
            if (configuration.deleteRoomsOnLeave && membership == Membership.LEAVE) deleteRoom(roomId)
            else {
                addToTimeline(roomId, events, prepend = false)
                saveRoom(computeRoom((_rooms.value[roomId] ?: Room(roomId, membership)).copy(membership = membership)))
            }
        }
        // An m.direct event may change which rooms are direct, so every known room is computed
        // again.
        if (response.accountData?.events?.any { it.type == DIRECT } == true) {
            _rooms.value.values.forEach { saveRoom(computeRoom(it)) }
        }
        // Emitted last, still inside the lock, after all room state of this sync is in place.
        response.toDevice?.events?.forEach { _toDeviceEvents.emit(it) }
    }

    /**
     * Ephemeral events other than typing and receipts are ignored.
     */
    private suspend fun processEphemeral(roomId: RoomId, event: ClientEvent) {
        when (val content = event.content) {
            is TypingEventContent -> _typing.update { it + (roomId to content.users) }
            is ReceiptEventContent -> {
                // Pairs each user under m.read with its event: {$e1: {m.read: {@a, @b}}} gives [@a
                // to $e1, @b to $e1].
                val read = content.events.flatMap { (eventId, types) ->
                    types[READ].orEmpty().keys.map { it to eventId }
                }
                if (read.isEmpty()) return
                // Adding pairs to the map overwrites earlier ones, so each user keeps a single
                // read event, the last one listed.
                val receipts = _receipts.value[roomId].orEmpty() + read
                _receipts.update { it + (roomId to receipts) }
                // The whole receipt map of the room is saved as a single entry keyed by the room
                // id.
                entries.save(
                    RECEIPTS, roomId.full, roomId.full,
                    json.encodeToString(MapSerializer(UserId.serializer(), EventId.serializer()), receipts),
                )
            }
        }
    }

    private suspend fun updateState(roomId: RoomId, events: List<ClientEvent>) {
        if (events.isEmpty()) return
        // Events without a state key are skipped; with two events for the same key in one batch,
        // associateBy keeps the last.
        val added = events.filter { it.stateKey != null }.associateBy { stateKeyOf(it.type, it.stateKey!!) }
        states.update { it + (roomId to (it[roomId].orEmpty() + added)) }
        // Store key is "roomId|type|stateKey", with the room id as parent.
        added.forEach { (key, event) -> entries.save(STATE, "$roomId|$key", roomId.full, encodeEvent(event)) }
    }

    private suspend fun addToTimeline(roomId: RoomId, events: List<ClientEvent>, prepend: Boolean) {
        if (events.isEmpty()) return
        var current = timelines.value[roomId].orEmpty()
        val known = current.mapNotNull { it.event.id }.toMutableSet()
        // known.add returns false for ids that are already loaded or that came earlier in this
        // batch, so duplicates and events without an id are dropped.
        val new = events.filter { it.id != null && known.add(it.id) }
        // With sequences 1..3 loaded, prepending 2 events gives -1 and 0, and appending 2 gives 4
        // and 5; on an empty timeline a prepend starts at -n and an append at 1.
        var sequence = if (prepend) (current.firstOrNull()?.sequence ?: 0) - new.size else
            (current.lastOrNull()?.sequence ?: 0) + 1
        val entriesToAdd = new.map { TimelineEntry(sequence++, it) }
        current = if (prepend) entriesToAdd + current else current + entriesToAdd
        // A redaction empties the content of the event it redacts.
        new.filter { it.content is RedactionEventContent }.forEach { redaction ->
            val redacts = (redaction.content as RedactionEventContent).redacts ?: return@forEach
            // Only redactions among the new events are applied, and only to events already in the
            // loaded timeline; the changed entry is saved right away.
            current = current.map { entry ->
                if (entry.event.id != redacts) entry
                else entry.copy(
                    event = entry.event.copy(
                        content = RedactedEventContent(entry.event.type),
                        unsigned = JsonObject(
                            entry.event.unsigned.orEmpty() + ("redacted_because" to JsonPrimitive(redaction.id?.full))
                        ),
                    )
                ).also { saveTimelineEntry(roomId, it) }
            }
        }
        timelines.update { it + (roomId to current) }
        entriesToAdd.forEach { saveTimelineEntry(roomId, it) }
        // Only the newly added events are decrypted; earlier failures are retried through
        // retryDecryption.
        decrypt(new)
        // Only appending moves the room's last event; prepending older pages leaves it unchanged.
        if (!prepend) {
            val last = current.last().event
            // A known room is saved to the store; a room not yet known is put in memory only, and
            // processSync saves it afterwards.
            _rooms.value[roomId]?.let {
                saveRoom(it.copy(lastEventId = last.id, lastRelevantEventTimestamp = last.originTimestamp))
            } ?: _rooms.update {
                it + (roomId to Room(roomId, Membership.JOIN, lastEventId = last.id, lastRelevantEventTimestamp = last.originTimestamp))
            }
        }
    }

    /** Decrypts the Megolm-encrypted ones of [events]. */
    private suspend fun decrypt(events: List<ClientEvent>) = events.filter { it.content is MegolmEncryptedEventContent }
        .forEach { event -> megolm.decrypt(event).let { result -> decrypted.update { it + (event.id!! to result) } } }

    /** Decrypts again the events of the room that waited for the key of [sessionId]. */
    suspend fun retryDecryption(roomId: RoomId, sessionId: String) = mutex.withLock {
        // Retries only events of this session whose decryption has not yet succeeded.
        decrypt(timelines.value[roomId].orEmpty().map { it.event }.filter {
            (it.content as? MegolmEncryptedEventContent)?.sessionId == sessionId && decrypted.value[it.id]?.isSuccess != true
        })
    }

    /**
     * Store key is "roomId|eventId", with the room id as parent, so deleteByParent removes the
     * whole timeline.
     */
    private suspend fun saveTimelineEntry(roomId: RoomId, entry: TimelineEntry) =
        entries.save(TIMELINE, "$roomId|${entry.event.id}", roomId.full, json.encodeToString(TimelineEntry.serializer(), entry))

    /**
     * Null when the room's state holds no member event for this account.
     */
    private fun ownMembership(roomId: RoomId): Membership? =
        (states.value[roomId]?.get(stateKeyOf(MEMBER, ownUserId.full))?.content as? MemberEventContent)?.membership

    /**
     * Reads only the in-memory state and global account data; the fields it does not set are taken
     * from room unchanged.
     */
    private fun computeRoom(room: Room): Room {
        val state = states.value[room.roomId].orEmpty()
        fun content(type: String, stateKey: String = "") = state[stateKeyOf(type, stateKey)]?.content
        val members = state.values.filter { it.type == MEMBER }
        val others = members.filter {
            it.stateKey != ownUserId.full &&
                (it.content as? MemberEventContent)?.membership.let { m -> m == Membership.JOIN || m == Membership.INVITE }
        }
        // The server's heroes are used when present; otherwise up to 5 other joined or invited
        // members, sorted by user id.
        val heroes = room.heroes.ifEmpty { others.mapNotNull { it.stateKey?.let(::UserId) }.sortedBy { it.full }.take(5) }
        fun nameOf(userId: UserId) =
            (state[stateKeyOf(MEMBER, userId.full)]?.content as? MemberEventContent)?.displayName ?: userId.full
        // A room is direct when any m.direct mapping lists it, or when the account's own member
        // event has isDirect set.
        val direct = (_globalAccountData.value[DIRECT] as? DirectEventContent)?.mappings?.values
            ?.any { room.roomId in it } == true ||
            (content(MEMBER, ownUserId.full) as? MemberEventContent)?.isDirect == true
        val ownMember = state[stateKeyOf(MEMBER, ownUserId.full)]
        // Name falls back from a non-blank m.room.name to the canonical alias and then to hero
        // names joined by ", ": heroes @a (display name "Ann") and @b (none) give "Ann, @b…". The
        // avatar falls back to the member avatar only for a direct room with exactly one hero. The
        // inviter is the sender of the own member event, and only while invited.
        return room.copy(
            name = (content(NAME) as? NameEventContent)?.name?.takeIf { it.isNotBlank() }
                ?: (content(CANONICAL_ALIAS) as? CanonicalAliasEventContent)?.alias?.full
                ?: heroes.takeIf { it.isNotEmpty() }?.joinToString(", ") { nameOf(it) },
            heroes = heroes,
            avatarUrl = (content(AVATAR) as? AvatarEventContent)?.url
                ?: if (direct) heroes.singleOrNull()?.let {
                    (state[stateKeyOf(MEMBER, it.full)]?.content as? MemberEventContent)?.avatarUrl
                } else null,
            topic = (content(TOPIC) as? TopicEventContent)?.topic,
            isDirect = direct,
            encrypted = content(ENCRYPTION) is EncryptionEventContent,
            inviter = if (room.membership == Membership.INVITE) ownMember?.sender else null,
        )
    }

    /**
     * The flow is updated before the store write, so subscribers see the change first.
     */
    private suspend fun saveRoom(room: Room) {
        _rooms.update { it + (room.roomId to room) }
        entries.save(ROOM, room.roomId.full, value = json.encodeToString(Room.serializer(), room))
    }

    private suspend fun deleteRoom(roomId: RoomId) {
        _rooms.update { it - roomId }
        states.update { it - roomId }
        // decrypted is keyed by event id alone, so the room's ids must be read before its timeline
        // is removed.
        timelines.value[roomId].orEmpty().forEach { entry -> decrypted.update { it - entry.event.id!! } }
        timelines.update { it - roomId }
        _receipts.update { it - roomId }
        _roomAccountData.update { it - roomId }
        entries.delete(ROOM, roomId.full)
        listOf(STATE, TIMELINE, RECEIPTS, ROOM_ACCOUNT_DATA).forEach { entries.deleteByParent(it, roomId.full) }
    }

    private fun encodeEvent(event: ClientEvent) = json.encodeToString(ClientEvent.serializer(), event)
    private fun decodeEvent(value: String) = json.decodeFromString(ClientEvent.serializer(), value)

    /** Reads what the store holds into memory, when the client is created again. */
    suspend fun loadFromStore() = mutex.withLock {
        // Only the type and content are kept; the store holds the whole event.
        _globalAccountData.value = entries.getAll(GLOBAL_ACCOUNT_DATA).values.map(::decodeEvent)
            .associate { it.type to it.content }
        _rooms.value = entries.getAll(ROOM).values.map { json.decodeFromString(Room.serializer(), it) }
            .associateBy { it.roomId }
        // roomIdOf takes the text before the first '|', which for "roomId|type|stateKey" is the
        // room id; the map keys are then rebuilt from each event.
        states.value = entries.getAll(STATE).entries.groupBy({ roomIdOf(it.key) }, { decodeEvent(it.value) })
            .mapValues { (_, events) -> events.associateBy { stateKeyOf(it.type, it.stateKey.orEmpty()) } }
        // Sorting by sequence restores the timeline order, including negative sequences from
        // pagination.
        timelines.value = entries.getAll(TIMELINE).entries
            .groupBy({ roomIdOf(it.key) }, { json.decodeFromString(TimelineEntry.serializer(), it.value) })
            .mapValues { (_, list) -> list.sortedBy { it.sequence } }
        // Decrypted contents are never stored, so every encrypted event of every room is decrypted
        // again.
        decrypt(timelines.value.values.flatten().map { it.event })
        // Receipt entries are keyed by the bare room id, with no '|'.
        _receipts.value = entries.getAll(RECEIPTS).mapKeys { RoomId(it.key) }.mapValues {
            json.decodeFromString(MapSerializer(UserId.serializer(), EventId.serializer()), it.value)
        }
        _roomAccountData.value = entries.getAll(ROOM_ACCOUNT_DATA).entries
            .groupBy({ roomIdOf(it.key) }, { decodeEvent(it.value) })
            .mapValues { (_, events) -> events.associate { it.type to it.content } }
    }

    /**
     * Resets memory only, without the mutex; store entries, presence and pending to-device events
     * are left as they are.
     */
    fun clear() {
        _rooms.value = mapOf()
        states.value = mapOf()
        timelines.value = mapOf()
        decrypted.value = mapOf()
        _receipts.value = mapOf()
        _typing.value = mapOf()
        _globalAccountData.value = mapOf()
        _roomAccountData.value = mapOf()
    }

    /**
     * roomIdOf relies on the room id being the part of a key before the first '|'.
     */
    private fun stateKeyOf(type: String, stateKey: String) = "$type|$stateKey"
    private fun roomIdOf(key: String) = RoomId(key.substringBefore("|"))

    /**
     * The store category names are private to this class, while the event type names are public.
     */
    companion object {
        private const val ROOM = "room"
        private const val STATE = "state"
        private const val TIMELINE = "timeline"
        private const val RECEIPTS = "receipts"
        private const val GLOBAL_ACCOUNT_DATA = "globalAccountData"
        private const val ROOM_ACCOUNT_DATA = "roomAccountData"
        const val MEMBER = "m.room.member"
        const val NAME = "m.room.name"
        const val TOPIC = "m.room.topic"
        const val AVATAR = "m.room.avatar"
        const val CANONICAL_ALIAS = "m.room.canonical_alias"
        const val ENCRYPTION = "m.room.encryption"
        const val DIRECT = "m.direct"
        const val READ = "m.read"
    }
}
