/** Part of the Matrix homeserver stand-in used for tests and the start command (not a product): rooms and their events. */
package de.taldevel.stubs.homeserver

import io.ktor.server.routing.Route
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Appends an event to the room: timeline, state, push notifications; wakes syncs. */
internal fun ServerState.emit(
    room: Room,
    sender: String,
    type: String,
    content: JsonObject,
    stateKey: String? = null,
    txn: Pair<String, String>? = null,
    redacts: String? = null,
): Event {
    val previous = stateKey?.let { room.stateEvent(type, it) }
    val unsigned = if (previous == null) emptyJson else jo("prev_content" to previous.content, "replaces_state" to previous.id)
    val event = Event("$" + randomString(43), room.id, type, sender, stateKey, content, now(), next(), unsigned, txn, redacts)
    room.timeline += event
    room.byId[event.id] = event
    if (stateKey != null) room.state["$type|$stateKey"] = event
    if (type == "m.room.member" && content.str("membership") == "join") users[stateKey]?.forgotten?.remove(room.id)
    evaluatePush(room, event)
    return event
}

private fun memberContent(user: User?, membership: String, reason: String? = null): JsonObject = jo(
    "membership" to membership,
    "displayname" to user?.displayName.takeIf { membership in setOf("join", "invite", "knock", "ban") },
    "avatar_url" to user?.avatarUrl.takeIf { membership in setOf("join", "invite", "knock", "ban") },
    "reason" to reason,
)

/** The room of an id or an alias. */
internal fun ServerState.resolveRoom(idOrAlias: String): Room =
    if (idOrAlias.startsWith("#")) room(aliases[idOrAlias]?.roomId ?: throw notFound("Unknown room alias $idOrAlias")) else room(idOrAlias)

private fun defaultPowerLevels(users: Map<String, Long>): JsonObject = jo(
    "users" to users,
    "users_default" to 0,
    "events" to mapOf(
        "m.room.name" to 50, "m.room.power_levels" to 100, "m.room.history_visibility" to 100,
        "m.room.canonical_alias" to 50, "m.room.avatar" to 50, "m.room.tombstone" to 100,
        "m.room.server_acl" to 100, "m.room.encryption" to 100,
    ),
    "events_default" to 0,
    "state_default" to 50,
    "ban" to 50,
    "kick" to 50,
    "redact" to 50,
    "invite" to 0,
    "notifications" to mapOf("room" to 50),
)

private val roomVersions = (1..11).map { "$it" }

internal fun ServerState.createRoom(user: User, body: JsonObject): JsonObject {
    val version = body.str("room_version") ?: "10"
    if (version !in roomVersions) throw MatrixError(400, "M_UNSUPPORTED_ROOM_VERSION", "Unsupported room version $version")
    val alias = body.str("room_alias_name")?.let { "#$it:$serverName" }
    if (alias != null && alias in aliases) throw MatrixError(400, "M_ROOM_IN_USE", "Room alias $alias is already taken")
    // The invite_3pid field of the body is never read, so no third-party invites are made, unlike
    // the spec's createRoom, which issues one for each entry.
    val invites = body.arr("invite")?.strings() ?: emptyList()
    invites.forEach { user(it) }
    val visibility = body.str("visibility") ?: "private"
    val preset = body.str("preset") ?: if (visibility == "public") "public_chat" else "private_chat"
    val isDirect = body.bool("is_direct") == true
    val room = Room("!" + randomString(18) + ":" + serverName, user.id)
    rooms[room.id] = room
    // The creator key is written into m.room.create for every room version here, while the Matrix
    // spec drops it from room version 11, where the event's sender names the creator.
    val create = jo("creator" to user.id, "room_version" to version) + (body.obj("creation_content") ?: emptyJson)
    emit(room, user.id, "m.room.create", JsonObject(create), "")
    emit(room, user.id, "m.room.member", memberContent(user, "join"), user.id)
    val powers = linkedMapOf(user.id to 100L)
    if (preset == "trusted_private_chat") invites.forEach { powers[it] = 100L }
    val levels = defaultPowerLevels(powers) + (body.obj("power_level_content_override") ?: emptyJson)
    emit(room, user.id, "m.room.power_levels", JsonObject(levels), "")
    if (alias != null) {
        aliases[alias] = Alias(room.id, user.id)
        emit(room, user.id, "m.room.canonical_alias", jo("alias" to alias), "")
    }
    val public = preset == "public_chat"
    emit(room, user.id, "m.room.join_rules", jo("join_rule" to if (public) "public" else "invite"), "")
    emit(room, user.id, "m.room.history_visibility", jo("history_visibility" to "shared"), "")
    emit(room, user.id, "m.room.guest_access", jo("guest_access" to if (public) "forbidden" else "can_join"), "")
    body.arr("initial_state")?.forEach { element ->
        val event = element as? JsonObject ?: throw badJson("initial_state holds a non-object")
        val type = event.str("type") ?: throw badJson("initial_state event without type")
        emit(room, user.id, type, event.obj("content") ?: emptyJson, event.str("state_key") ?: "")
    }
    body.str("name")?.let { emit(room, user.id, "m.room.name", jo("name" to it), "") }
    body.str("topic")?.let { emit(room, user.id, "m.room.topic", jo("topic" to it), "") }
    for (invitee in invites) {
        val content = memberContent(users[invitee], "invite").with("is_direct" to isDirect.takeIf { it })
        emit(room, user.id, "m.room.member", content, invitee)
    }
    room.published = visibility == "public"
    return jo("room_id" to room.id)
}

internal fun ServerState.join(user: User, room: Room, reason: String?): JsonObject {
    when (room.membership(user.id)) {
        "ban" -> throw forbidden("You are banned from this room")
        "join" -> return jo("room_id" to room.id)
        "invite" -> Unit
        else -> when (room.joinRule) {
            "public" -> Unit
            "restricted", "knock_restricted" -> {
                // Any allow entry whose room_id the user has joined lets them in here, in every
                // room version; the spec counts only entries of type m.room_membership, and only
                // in versions that support these rules (8 and later for restricted, 10 and later
                // for knock_restricted).
                val allowed = room.content("m.room.join_rules")?.arr("allow")?.any { rule ->
                    val roomId = (rule as? JsonObject)?.str("room_id")
                    roomId != null && rooms[roomId]?.membership(user.id) == "join"
                } == true
                if (!allowed) throw forbidden("You are not allowed to join this room")
            }
            else -> throw forbidden("You are not invited to this room")
        }
    }
    emit(room, user.id, "m.room.member", memberContent(user, "join", reason), user.id)
    return jo("room_id" to room.id)
}

internal fun ServerState.knock(user: User, room: Room, reason: String?): JsonObject {
    if (room.joinRule != "knock" && room.joinRule != "knock_restricted") throw forbidden("This room does not accept knocks")
    when (room.membership(user.id)) {
        "ban" -> throw forbidden("You are banned from this room")
        "join" -> throw forbidden("You are already in this room")
        "invite" -> throw forbidden("You are already invited to this room")
    }
    emit(room, user.id, "m.room.member", memberContent(user, "knock", reason), user.id)
    return jo("room_id" to room.id)
}

/** Invite, kick, ban and unban by [sender] of [target], with the power-level checks of the spec. */
internal fun ServerState.changeMember(sender: User, room: Room, action: String, target: String, reason: String?): JsonObject {
    room.requireJoined(sender)
    val current = room.membership(target)
    val power = room.power(sender.id)
    val outranks = target == sender.id || power > room.power(target)
    when (action) {
        "invite" -> {
            val invitee = user(target)
            if (current == "join") throw forbidden("$target is already in the room")
            if (current == "ban") throw forbidden("$target is banned from the room")
            room.requirePower(sender, room.level("invite", 0), "invite")
            emit(room, sender.id, "m.room.member", memberContent(invitee, "invite", reason), target)
        }
        "kick" -> {
            if (current !in setOf("join", "invite", "knock")) throw forbidden("$target is not in the room")
            if (power < room.level("kick", 50) || !outranks) throw forbidden("Your power level is too low to kick $target")
            emit(room, sender.id, "m.room.member", memberContent(null, "leave", reason), target)
        }
        "ban" -> {
            if (power < room.level("ban", 50) || !outranks) throw forbidden("Your power level is too low to ban $target")
            emit(room, sender.id, "m.room.member", memberContent(users[target], "ban", reason), target)
        }
        "unban" -> {
            if (current != "ban") throw forbidden("$target is not banned")
            room.requirePower(sender, room.level("ban", 50), "unban")
            emit(room, sender.id, "m.room.member", memberContent(null, "leave", reason), target)
        }
    }
    return emptyJson
}

internal fun ServerState.leave(user: User, room: Room, reason: String?): JsonObject {
    if (room.membership(user.id) in setOf("join", "invite", "knock")) {
        emit(room, user.id, "m.room.member", memberContent(null, "leave", reason), user.id)
    }
    return emptyJson
}

/** Checks that a power-level change stays within the sender's own level. */
private fun checkPowerChange(room: Room, sender: User, new: JsonObject) {
    val mine = room.power(sender.id)
    val old = room.content("m.room.power_levels") ?: emptyJson
    fun check(before: Long?, after: Long?, what: String) {
        if (before == after) return
        if ((before ?: 0) > mine || (after ?: 0) > mine) throw forbidden("You may not change $what beyond your own power level")
    }
    for (key in setOf("ban", "kick", "redact", "invite", "events_default", "state_default", "users_default")) {
        check(old[key]?.num(), new[key]?.num(), key)
    }
    for (map in listOf("events", "notifications")) {
        val before = old.obj(map) ?: emptyJson
        val after = new.obj(map) ?: emptyJson
        for (key in before.keys + after.keys) check(before[key]?.num(), after[key]?.num(), "$map.$key")
    }
    val before = old.obj("users") ?: emptyJson
    val after = new.obj("users") ?: emptyJson
    for (key in before.keys + after.keys) {
        val was = before[key]?.num()
        val will = after[key]?.num()
        if (was == will) continue
        if (key != sender.id && (was ?: old["users_default"]?.num() ?: 0) >= mine) throw forbidden("You may not change the power of $key")
        check(was, will, "the power of $key")
    }
}

internal fun ServerState.putState(caller: Caller, room: Room, type: String, stateKey: String, content: JsonObject): JsonObject {
    val user = caller.user
    room.requireJoined(user)
    if (type == "m.room.member" && (stateKey != user.id || content.str("membership") != "join")) {
        throw forbidden("Change memberships through the membership endpoints")
    }
    if (type != "m.room.member" && stateKey.startsWith("@") && stateKey != user.id) throw forbidden("Only $stateKey may set this state")
    room.requirePower(user, room.eventLevel(type, true), "send $type")
    if (type == "m.room.power_levels") checkPowerChange(room, user, content)
    if (type == "m.room.canonical_alias") {
        val named = listOfNotNull(content.str("alias")) + (content.arr("alt_aliases")?.strings() ?: emptyList())
        if (named.any { aliases[it]?.roomId != room.id }) throw MatrixError(400, "M_BAD_ALIAS", "An alias does not point to this room")
    }
    return jo("event_id" to emit(room, user.id, type, content, stateKey).id)
}

internal fun ServerState.send(caller: Caller, room: Room, type: String, txnId: String, content: JsonObject): JsonObject {
    val key = "send|${room.id}|$txnId"
    caller.device.txns[key]?.let { return jo("event_id" to it) }
    room.requireJoined(caller.user)
    room.requirePower(caller.user, room.eventLevel(type, false), "send $type")
    val event = emit(room, caller.user.id, type, content, txn = caller.deviceKey to txnId)
    caller.device.txns[key] = event.id
    return jo("event_id" to event.id)
}

private fun redactedContent(type: String, content: JsonObject): JsonObject {
    // The kept keys are those of room version 11, used for every room. Under the spec, versions
    // before 11 keep only creator in m.room.create, drop invite from power levels and keep nothing
    // of m.room.redaction. Versions before 8 also drop allow, and versions before 9 drop
    // join_authorised_via_users_server. Version 11 also keeps the signed part of
    // third_party_invite in member events, which this stub drops.
    val keep = when (type) {
        "m.room.member" -> setOf("membership", "join_authorised_via_users_server")
        "m.room.create" -> content.keys
        "m.room.join_rules" -> setOf("join_rule", "allow")
        "m.room.power_levels" -> setOf("ban", "events", "events_default", "kick", "redact", "state_default", "users", "users_default", "invite")
        "m.room.history_visibility" -> setOf("history_visibility")
        "m.room.redaction" -> setOf("redacts")
        else -> emptySet()
    }
    return JsonObject(content.filterKeys { it in keep })
}

internal fun ServerState.redact(caller: Caller, room: Room, eventId: String, txnId: String, reason: String?): JsonObject {
    val key = "redact|${room.id}|$txnId"
    caller.device.txns[key]?.let { return jo("event_id" to it) }
    val user = caller.user
    room.requireJoined(user)
    val target = room.byId[eventId] ?: throw notFound("Unknown event $eventId")
    val power = room.power(user.id)
    val ownEvent = target.sender == user.id && power >= room.eventLevel("m.room.redaction", false)
    if (!ownEvent && power < room.level("redact", 50)) throw forbidden("Your power level is too low to redact this event")
    val redaction = emit(room, user.id, "m.room.redaction", jo("redacts" to eventId, "reason" to reason), txn = caller.deviceKey to txnId, redacts = eventId)
    target.content = redactedContent(target.type, target.content)
    target.unsigned = jo("redacted_because" to redaction.json())
    caller.device.txns[key] = redaction.id
    return jo("event_id" to redaction.id)
}

/** Visibility for a user who is or was in the room (or any user of a world-readable room); 403 otherwise. */
internal fun readable(room: Room, user: User): Visibility {
    if (room.membership(user.id) == null && room.historyVisibility != "world_readable") throw forbidden("You are not a member of ${room.id}")
    return Visibility(room, user.id)
}

/** A room event filter: types, not_types, senders, not_senders, contains_url. */
internal fun eventFilter(filter: JsonObject?): (Event) -> Boolean {
    if (filter == null) return { true }
    fun glob(pattern: String, value: String) = Regex(pattern.split("*").joinToString(".*") { Regex.escape(it) }).matches(value)
    val types = filter.arr("types")?.strings()
    val notTypes = filter.arr("not_types")?.strings() ?: emptyList()
    val senders = filter.arr("senders")?.strings()
    val notSenders = filter.arr("not_senders")?.strings() ?: emptyList()
    val containsUrl = filter.bool("contains_url")
    return { e ->
        (types == null || types.any { glob(it, e.type) }) && notTypes.none { glob(it, e.type) } &&
            (senders == null || e.sender in senders) && e.sender !in notSenders &&
            (containsUrl == null || containsUrl == (e.content["url"] != null))
    }
}

internal fun parseFilter(text: String?): JsonObject? =
    text?.let { runCatching { Json.parseToJsonElement(it) as? JsonObject }.getOrNull() ?: throw badJson("Invalid filter") }

private fun token(text: String?): Long? = text?.let { it.toLongOrNull() ?: throw invalidParam("Invalid pagination token $it") }

internal fun ServerState.messages(caller: Caller, room: Room, req: Req): JsonObject {
    val user = caller.user
    val visibility = readable(room, user)
    val ignored = ignoredBy(user)
    val filter = parseFilter(req.query("filter"))
    val matches = eventFilter(filter)
    val back = req.query("dir") != "f"
    val limit = (req.query("limit")?.toIntOrNull() ?: 10).coerceIn(1, 1000)
    val from = token(req.query("from")) ?: if (back) pos else 0
    val to = token(req.query("to"))
    val ordered = if (back) room.timeline.asReversed().asSequence().filter { it.pos <= from && (to == null || it.pos > to) }
    else room.timeline.asSequence().filter { it.pos > from && (to == null || it.pos <= to) }
    val found = ordered.filter { visibility.canSee(it) && matches(it) && !(it.stateKey == null && it.sender in ignored) }.take(limit + 1).toList()
    val chunk = found.take(limit)
    val end = if (found.size > limit) (if (back) chunk.last().pos - 1 else chunk.last().pos) else null
    val state = if (filter?.bool("lazy_load_members") == true) {
        chunk.map { it.sender }.distinct().mapNotNull { room.stateEvent("m.room.member", it)?.json(caller) }
    } else {
        null
    }
    return jo("start" to "$from", "end" to end?.toString(), "chunk" to chunk.map { it.json(caller) }, "state" to state)
}

internal fun ServerState.context(caller: Caller, room: Room, eventId: String, req: Req): JsonObject {
    val visibility = readable(room, caller.user)
    val event = room.byId[eventId]?.takeIf { visibility.canSee(it) } ?: throw notFound("Unknown event $eventId")
    val matches = eventFilter(parseFilter(req.query("filter")))
    val ignored = ignoredBy(caller.user)
    val ok = { e: Event -> visibility.canSee(e) && matches(e) && !(e.stateKey == null && e.sender in ignored) }
    val limit = (req.query("limit")?.toIntOrNull() ?: 10).coerceAtLeast(0)
    val index = room.timeline.indexOf(event)
    val before = room.timeline.subList(0, index).asReversed().filter(ok).take(limit / 2)
    val after = room.timeline.subList(index + 1, room.timeline.size).filter(ok).take(limit - limit / 2)
    val end = (after.lastOrNull() ?: event).pos
    return jo(
        "event" to event.json(caller),
        "events_before" to before.map { it.json(caller) },
        "events_after" to after.map { it.json(caller) },
        "start" to "${(before.lastOrNull() ?: event).pos - 1}",
        "end" to "$end",
        "state" to stateAt(room, end).values.map { it.json(caller) },
    )
}

internal fun ServerState.relations(caller: Caller, room: Room, req: Req, relType: String?, eventType: String?): JsonObject {
    val visibility = readable(room, caller.user)
    val parent = req.path("eventId")
    room.byId[parent]?.takeIf { visibility.canSee(it) } ?: throw notFound("Unknown event $parent")
    val ignored = ignoredBy(caller.user)
    val back = req.query("dir") != "f"
    val limit = (req.query("limit")?.toIntOrNull() ?: 50).coerceIn(1, 1000)
    val from = token(req.query("from")) ?: if (back) pos else 0
    val to = token(req.query("to"))
    val ordered = if (back) room.timeline.asReversed().asSequence().filter { it.pos <= from && (to == null || it.pos > to) }
    else room.timeline.asSequence().filter { it.pos > from && (to == null || it.pos <= to) }
    val found = ordered.filter { e ->
        val relation = e.relatesTo
        relation?.str("event_id") == parent && (relType == null || relation.str("rel_type") == relType) &&
            (eventType == null || e.type == eventType) && visibility.canSee(e) && e.sender !in ignored
    }.take(limit + 1).toList()
    val chunk = found.take(limit)
    val next = if (found.size > limit) (if (back) chunk.last().pos - 1 else chunk.last().pos) else null
    return jo("chunk" to chunk.map { it.json(caller) }, "next_batch" to next?.toString(), "prev_batch" to req.query("from"))
}

/** A room's entry of the public room directory. */
internal fun publicRoomChunk(room: Room): JsonObject = jo(
    "room_id" to room.id,
    "name" to room.content("m.room.name")?.str("name"),
    "topic" to room.content("m.room.topic")?.str("topic"),
    "canonical_alias" to room.content("m.room.canonical_alias")?.str("alias"),
    "avatar_url" to room.content("m.room.avatar")?.str("url"),
    "num_joined_members" to room.members("join").size,
    "world_readable" to (room.historyVisibility == "world_readable"),
    "guest_can_join" to (room.content("m.room.guest_access")?.str("guest_access") == "can_join"),
    "join_rule" to room.joinRule,
    "room_type" to room.content("m.room.create")?.str("type"),
)

private fun ServerState.publicRooms(limit: Int?, since: String?, term: String?): JsonObject {
    val all = rooms.values.filter { it.published }.map { publicRoomChunk(it) }.filter { chunk ->
        term == null || listOf("name", "topic", "canonical_alias", "room_id").any { chunk.str(it)?.contains(term, ignoreCase = true) == true }
    }.sortedByDescending { it.long("num_joined_members") }
    val offset = since?.toIntOrNull() ?: 0
    val page = all.drop(offset).let { if (limit != null) it.take(limit) else it }
    val next = if (offset + page.size < all.size) "${offset + page.size}" else null
    val prev = if (offset > 0) "${(offset - (limit ?: offset)).coerceAtLeast(0)}" else null
    return jo("chunk" to page, "next_batch" to next, "prev_batch" to prev, "total_room_count_estimate" to all.size)
}

private fun ServerState.receipt(caller: Caller, room: Room, type: String, eventId: String, threadId: String?) {
    room.requireJoined(caller.user)
    if (room.byId[eventId] == null) throw notFound("Unknown event $eventId")
    when (type) {
        "m.fully_read" -> setRoomAccountData(caller.user, room.id, "m.fully_read", jo("event_id" to eventId))
        "m.read", "m.read.private" -> {
            room.receipts.removeAll { it.type == type && it.userId == caller.user.id && it.threadId == threadId }
            room.receipts += Receipt(type, caller.user.id, eventId, now(), threadId, next())
        }
        else -> throw invalidParam("Unknown receipt type $type")
    }
}

internal fun ServerState.setRoomAccountData(user: User, roomId: String, type: String, content: JsonObject) {
    user.roomAccountData.getOrPut(roomId) { linkedMapOf() }[type] = Stamped(content, next())
}

private fun ServerState.typing(user: User, room: Room, body: JsonObject) {
    room.requireJoined(user)
    val changed = if (body.bool("typing") == true) {
        val timeout = body.long("timeout") ?: 30_000
        val expiry = now() + timeout
        val added = room.typing.put(user.id, expiry) == null
        scope.launch {
            delay(timeout)
            synchronized(this@typing) {
                if (room.typing[user.id] == expiry) {
                    room.typing.remove(user.id)
                    room.typingPos = next()
                }
            }
        }
        added
    } else {
        room.typing.remove(user.id) != null
    }
    if (changed) room.typingPos = next()
}

private fun ServerState.directoryRoute(alias: String): JsonObject {
    val entry = aliases[alias] ?: throw notFound("Unknown room alias $alias")
    return jo("room_id" to entry.roomId, "servers" to listOf(serverName))
}

internal fun Route.roomRoutes(s: ServerState) {
    api(s, Post, "$C3/createRoom") { s.createRoom(me, body) }
    api(s, Post, "$C3/join/{room}") { s.join(me, s.resolveRoom(path("room")), body.str("reason")) }
    api(s, Post, "$C3/rooms/{room}/join") { s.join(me, s.room(path("room")), body.str("reason")) }
    api(s, Post, "$C3/knock/{room}") { s.knock(me, s.resolveRoom(path("room")), body.str("reason")) }
    api(s, Post, "$C3/rooms/{room}/leave") { s.leave(me, s.room(path("room")), body.str("reason")) }
    api(s, Post, "$C3/rooms/{room}/forget") {
        val room = s.room(path("room"))
        if (room.membership(me.id) in setOf("join", "invite", "knock")) throw MatrixError(400, "M_UNKNOWN", "Leave the room before forgetting it")
        me.forgotten += room.id
        emptyJson
    }
    for (action in listOf("invite", "kick", "ban", "unban")) {
        api(s, Post, "$C3/rooms/{room}/$action") {
            val target = body.str("user_id") ?: throw missingParam("Missing user_id")
            s.changeMember(me, s.room(path("room")), action, target, body.str("reason"))
        }
    }
    api(s, Put, "$C3/rooms/{room}/send/{type}/{txnId}") { s.send(self, s.room(path("room")), path("type"), path("txnId"), body) }
    api(s, Put, "$C3/rooms/{room}/state/{type}/{stateKey}") { s.putState(self, s.room(path("room")), path("type"), path("stateKey"), body) }
    for (empty in listOf("$C3/rooms/{room}/state/{type}", "$C3/rooms/{room}/state/{type}/")) {
        api(s, Put, empty) { s.putState(self, s.room(path("room")), path("type"), "", body) }
        api(s, Get, empty) { s.stateContent(me, s.room(path("room")), path("type"), "") }
    }
    api(s, Get, "$C3/rooms/{room}/state") { j(s.roomState(me, s.room(path("room"))).values.map { it.json(self) }) }
    api(s, Get, "$C3/rooms/{room}/state/{type}/{stateKey}") { s.stateContent(me, s.room(path("room")), path("type"), path("stateKey")) }
    api(s, Put, "$C3/rooms/{room}/redact/{eventId}/{txnId}") {
        s.redact(self, s.room(path("room")), path("eventId"), path("txnId"), body.str("reason"))
    }
    api(s, Get, "$C3/rooms/{room}/event/{eventId}") {
        val room = s.room(path("room"))
        val visibility = readable(room, me)
        room.byId[path("eventId")]?.takeIf { visibility.canSee(it) }?.json(self) ?: throw notFound("Unknown event ${path("eventId")}")
    }
    api(s, Get, "$C3/rooms/{room}/messages") { s.messages(self, s.room(path("room")), this) }
    api(s, Get, "$C3/rooms/{room}/context/{eventId}") { s.context(self, s.room(path("room")), path("eventId"), this) }
    api(s, Get, "$C3/rooms/{room}/members") {
        val room = s.room(path("room"))
        readable(room, me)
        val at = token(query("at"))
        val membership = query("membership")
        val notMembership = query("not_membership")
        val state = if (at != null) s.stateAt(room, at) else s.roomState(me, room)
        val chunk = state.values.filter {
            it.type == "m.room.member" && (membership == null || it.content.str("membership") == membership) &&
                (notMembership == null || it.content.str("membership") != notMembership)
        }
        jo("chunk" to chunk.map { it.json(self) })
    }
    api(s, Get, "$C3/rooms/{room}/joined_members") {
        val room = s.room(path("room"))
        room.requireJoined(me)
        jo(
            "joined" to room.members("join").associateWith { id ->
                val content = room.content("m.room.member", id)!!
                jo("display_name" to content.str("displayname"), "avatar_url" to content.str("avatar_url"))
            },
        )
    }
    api(s, Get, "$C3/joined_rooms") { jo("joined_rooms" to s.rooms.values.filter { it.membership(me.id) == "join" }.map { it.id }) }
    api(s, Get, "$C1/rooms/{room}/relations/{eventId}") { s.relations(self, s.room(path("room")), this, null, null) }
    api(s, Get, "$C1/rooms/{room}/relations/{eventId}/{relType}") { s.relations(self, s.room(path("room")), this, path("relType"), null) }
    api(s, Get, "$C1/rooms/{room}/relations/{eventId}/{relType}/{eventType}") {
        s.relations(self, s.room(path("room")), this, path("relType"), path("eventType"))
    }
    api(s, Get, "$C3/directory/room/{alias}", Access.OPTIONAL) { s.directoryRoute(path("alias")) }
    api(s, Put, "$C3/directory/room/{alias}") {
        val alias = path("alias")
        if (!alias.startsWith("#") || !alias.endsWith(":${s.serverName}")) throw invalidParam("Invalid alias $alias")
        if (alias in s.aliases) throw MatrixError(409, "M_UNKNOWN", "Room alias $alias already exists")
        val room = s.room(body.str("room_id") ?: throw missingParam("Missing room_id"))
        room.requireJoined(me)
        s.aliases[alias] = Alias(room.id, me.id)
        emptyJson
    }
    api(s, Delete, "$C3/directory/room/{alias}") {
        val alias = path("alias")
        val entry = s.aliases[alias] ?: throw notFound("Unknown room alias $alias")
        val room = s.room(entry.roomId)
        if (entry.creator != me.id && room.power(me.id) < room.eventLevel("m.room.canonical_alias", true)) {
            throw forbidden("You may not delete this alias")
        }
        s.aliases.remove(alias)
        emptyJson
    }
    api(s, Get, "$C3/rooms/{room}/aliases") {
        val room = s.room(path("room"))
        if (room.historyVisibility != "world_readable") room.requireJoined(me)
        jo("aliases" to s.aliases.filterValues { it.roomId == room.id }.keys.toList())
    }
    api(s, Get, "$C3/directory/list/room/{room}", Access.NONE) {
        jo("visibility" to if (s.room(path("room")).published) "public" else "private")
    }
    api(s, Put, "$C3/directory/list/room/{room}") {
        val room = s.room(path("room"))
        room.requirePower(me, room.eventLevel("m.room.canonical_alias", true), "publish the room")
        room.published = body.str("visibility") == "public"
        emptyJson
    }
    api(s, Get, "$C3/publicRooms", Access.OPTIONAL) { s.publicRooms(query("limit")?.toIntOrNull(), query("since"), null) }
    api(s, Post, "$C3/publicRooms") {
        // Only generic_search_term is read from the filter here; the spec's room_types filter and
        // the include_all_networks and third_party_instance_id fields are ignored, whereas a
        // homeserver following the spec narrows the list by them.
        s.publicRooms(body.long("limit")?.toInt(), body.str("since"), body.obj("filter")?.str("generic_search_term"))
    }
    api(s, Post, "$C3/rooms/{room}/receipt/{type}/{eventId}") {
        s.receipt(self, s.room(path("room")), path("type"), path("eventId"), body.str("thread_id"))
        emptyJson
    }
    api(s, Post, "$C3/rooms/{room}/read_markers") {
        val room = s.room(path("room"))
        for (type in listOf("m.fully_read", "m.read", "m.read.private")) body.str(type)?.let { s.receipt(self, room, type, it, null) }
        emptyJson
    }
    api(s, Put, "$C3/rooms/{room}/typing/{userId}") {
        ownUser()
        s.typing(me, s.room(path("room")), body)
        emptyJson
    }
    api(s, Get, "$C3/user/{userId}/rooms/{room}/account_data/{type}") {
        ownUser().roomAccountData[path("room")]?.get(path("type"))?.content ?: throw notFound("No account data of type ${path("type")}")
    }
    api(s, Put, "$C3/user/{userId}/rooms/{room}/account_data/{type}") {
        s.setRoomAccountData(ownUser(), s.room(path("room")).id, path("type"), body)
        emptyJson
    }
}

/** The room state a user may see: current if joined (or world readable), else as of the user's last membership event. */
internal fun ServerState.roomState(user: User, room: Room): Map<String, Event> {
    val membership = room.stateEvent("m.room.member", user.id)
    return when {
        membership?.content?.str("membership") == "join" || room.historyVisibility == "world_readable" -> room.state
        membership != null -> stateAt(room, membership.pos)
        else -> throw forbidden("You are not a member of ${room.id}")
    }
}

private fun ServerState.stateContent(user: User, room: Room, type: String, stateKey: String): JsonElement =
    roomState(user, room)["$type|$stateKey"]?.content ?: throw notFound("No state $type|$stateKey in ${room.id}")
