/** Part of the Matrix homeserver stand-in used for tests and the start command (not a product): /sync and filters. */
package de.taldevel.stubs.homeserver

import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject

/** One computed sync answer, whether it holds anything new, and the stream position it was taken at. */
internal class SyncResult(val body: JsonObject, val empty: Boolean, val at: Long)

/** The last up to [count] events in (after, upTo] that pass [ok], in stream order. */
private fun lastEvents(room: Room, after: Long, upTo: Long, count: Int, ok: (Event) -> Boolean): List<Event> {
    val found = ArrayList<Event>()
    for (e in room.timeline.asReversed()) {
        if (e.pos > upTo) continue
        if (e.pos <= after || found.size >= count) break
        if (ok(e)) found += e
    }
    return found.asReversed()
}

/** The stripped state shown with an invite or a knock, with the user's own membership event. */
private fun strippedState(room: Room, member: Event): List<JsonObject> {
    val types = listOf("m.room.create", "m.room.name", "m.room.avatar", "m.room.topic", "m.room.join_rules", "m.room.canonical_alias", "m.room.encryption")
    val events = types.mapNotNull { room.stateEvent(it) }.toMutableList()
    room.stateEvent("m.room.member", member.sender)?.takeIf { member.sender != member.stateKey }?.let { events += it }
    events += member
    return events.map { it.stripped() }
}

/** The stream position up to which the user has read the room (receipt or own event). */
internal fun readPos(room: Room, user: User): Long {
    val receipt = room.receipts.filter { it.userId == user.id && it.type != "m.fully_read" }.mapNotNull { room.byId[it.eventId]?.pos }.maxOrNull() ?: 0
    val own = room.timeline.lastOrNull { it.sender == user.id }?.pos ?: 0
    return maxOf(receipt, own)
}

private fun receiptEvent(receipts: List<Receipt>): JsonObject {
    val content = linkedMapOf<String, LinkedHashMap<String, LinkedHashMap<String, JsonObject>>>()
    for (r in receipts) {
        content.getOrPut(r.eventId) { linkedMapOf() }.getOrPut(r.type) { linkedMapOf() }[r.userId] = jo("ts" to r.ts, "thread_id" to r.threadId)
    }
    return jo("type" to "m.receipt", "content" to content)
}

private fun summary(room: Room, user: User): JsonObject {
    val joined = room.members("join")
    val invited = room.members("invite")
    val heroes = (joined + invited).filter { it != user.id }.sorted().take(5)
        .ifEmpty { (room.members("leave") + room.members("ban")).filter { it != user.id }.sorted().take(5) }
    return jo("m.heroes" to heroes, "m.joined_member_count" to joined.size, "m.invited_member_count" to invited.size)
}

internal fun ServerState.presenceContent(user: User): JsonObject = jo(
    "presence" to user.presence,
    "last_active_ago" to now() - user.lastActive,
    "status_msg" to user.statusMsg,
    "currently_active" to (user.presence == "online"),
)

/** Computes a sync answer for the caller from [since] (null: initial) up to now. */
internal fun ServerState.sync(caller: Caller, since: Long?, fullState: Boolean, filter: JsonObject, setPresence: String): SyncResult {
    val user = caller.user
    if (setPresence != "offline" && user.presence != setPresence) {
        user.presence = setPresence
        user.presencePos = next()
    }
    user.lastActive = now()
    val at = pos
    val initial = since == null
    val t = since ?: 0L
    if (since != null) caller.device.inbox.removeAll { it.first <= since }
    val ignored = ignoredBy(user)
    // Only the room part of the filter is read here, and within it only timeline, rooms and
    // not_rooms, so in this stub the top-level presence and account_data filters and the room
    // state, ephemeral and account_data filters change nothing, unlike the Matrix client-server
    // API, where each of them narrows its own section of the answer.
    val roomFilter = filter.obj("room")
    val timelineFilter = roomFilter?.obj("timeline")
    val limit = (timelineFilter?.long("limit")?.toInt() ?: 20).coerceIn(1, 1000)
    val matches = eventFilter(timelineFilter)
    val onlyRooms = roomFilter?.arr("rooms")?.strings()
    val notRooms = roomFilter?.arr("not_rooms")?.strings() ?: emptyList()
    val join = linkedMapOf<String, JsonObject>()
    val invite = linkedMapOf<String, JsonObject>()
    val knock = linkedMapOf<String, JsonObject>()
    val leave = linkedMapOf<String, JsonObject>()
    for (room in rooms.values) {
        if (room.id in user.forgotten || room.id in notRooms || (onlyRooms != null && room.id !in onlyRooms)) continue
        val member = room.stateEvent("m.room.member", user.id) ?: continue
        val visibility = Visibility(room, user.id)
        val ok = { e: Event -> visibility.canSee(e) && matches(e) && !(e.stateKey == null && e.sender in ignored) }
        val joinedAtSince = !initial && visibility.membershipAt(t) == "join"
        val accountData = user.roomAccountData[room.id].orEmpty().filter { initial || it.value.pos > t }
            .map { jo("type" to it.key, "content" to it.value.content) }
        fun timelineAndState(upTo: Long): Pair<JsonObject, JsonObject> {
            val found = lastEvents(room, t, upTo, limit + 1, ok)
            val events = found.takeLast(limit)
            val start = (events.firstOrNull()?.pos ?: (upTo + 1)) - 1
            val stateFrom = if (joinedAtSince && !fullState) t else 0
            val state = stateAt(room, start).values.filter { it.pos > stateFrom }
            return jo(
                "events" to events.map { it.json(caller, withRoomId = false) },
                "limited" to (found.size > limit),
                "prev_batch" to "$start",
            ) to jo("events" to state.map { it.json(caller, withRoomId = false) })
        }
        when (member.content.str("membership")) {
            "join" -> {
                val (timeline, state) = timelineAndState(at)
                val ephemeral = mutableListOf<JsonObject>()
                if (if (initial) room.typing.isNotEmpty() else room.typingPos > t) {
                    ephemeral += jo("type" to "m.typing", "content" to jo("user_ids" to room.typing.keys.toList()))
                }
                val receipts = room.receipts.filter {
                    (initial || it.pos > t) && (it.type != "m.read.private" || it.userId == user.id) && it.userId !in ignored
                }
                if (receipts.isNotEmpty()) ephemeral += receiptEvent(receipts)
                val changed = timeline.arr("events")!!.isNotEmpty() || state.arr("events")!!.isNotEmpty() ||
                    ephemeral.isNotEmpty() || accountData.isNotEmpty()
                if (initial || fullState || !joinedAtSince || changed) {
                    val read = readPos(room, user)
                    val unread = user.notifications.filter { it.roomId == room.id && it.event.pos > read }
                    join[room.id] = jo(
                        "timeline" to timeline,
                        "state" to state,
                        "ephemeral" to jo("events" to ephemeral),
                        "account_data" to jo("events" to accountData),
                        "summary" to summary(room, user),
                        "unread_notifications" to jo(
                            "notification_count" to unread.size,
                            "highlight_count" to unread.count { it.highlight },
                        ),
                    )
                }
            }
            "invite" -> if ((initial || member.pos > t) && member.sender !in ignored) {
                invite[room.id] = jo("invite_state" to jo("events" to strippedState(room, member)))
            }
            "knock" -> if (initial || member.pos > t) {
                knock[room.id] = jo("knock_state" to jo("events" to strippedState(room, member)))
            }
            else -> if (!initial && member.pos > t) {
                val (timeline, state) = timelineAndState(member.pos)
                leave[room.id] = jo("timeline" to timeline, "state" to state, "account_data" to jo("events" to accountData))
            }
        }
    }
    val peers = peers(user)
    val presence = peers.mapNotNull { users[it] }.filter { (initial || it.presencePos > t) && it.id !in ignored }
        .map { jo("type" to "m.presence", "sender" to it.id, "content" to presenceContent(it)) }
    val accountData = user.accountData.filter { initial || it.value.pos > t }.map { jo("type" to it.key, "content" to it.value.content) }
    val toDevice = caller.device.inbox.filter { it.first <= at && it.second.str("sender") !in ignored }.take(100).map { it.second }
    val changed = linkedSetOf<String>()
    val left = linkedSetOf<String>()
    if (!initial) {
        deviceChanges.filter { it.first > t && it.second in peers }.forEach { changed += it.second }
        for (room in rooms.values) {
            val mine = room.stateEvent("m.room.member", user.id) ?: continue
            if (mine.content.str("membership") != "join" && mine.pos <= t) continue
            for (e in room.timeline) {
                if (e.pos <= t || e.type != "m.room.member") continue
                val who = e.stateKey!!
                val membership = e.content.str("membership")
                if (who == user.id) {
                    val others = room.members("join").filter { it != user.id }
                    if (membership == "join") changed += others else others.filter { it !in peers }.forEach { left += it }
                } else if (membership == "join" && who in peers) {
                    changed += who
                } else if (membership in setOf("leave", "ban") && who !in peers) {
                    left += who
                }
            }
        }
        changed.removeAll(left)
    }
    val counts = linkedMapOf<String, Int>("signed_curve25519" to 0)
    caller.device.oneTimeKeys.keys.groupingBy { it.substringBefore(':') }.eachCountTo(counts)
    val empty = join.isEmpty() && invite.isEmpty() && knock.isEmpty() && leave.isEmpty() && presence.isEmpty() &&
        accountData.isEmpty() && toDevice.isEmpty() && changed.isEmpty() && left.isEmpty()
    val body = jo(
        "next_batch" to "$at",
        "rooms" to jo("join" to join, "invite" to invite, "knock" to knock, "leave" to leave),
        "presence" to jo("events" to presence),
        "account_data" to jo("events" to accountData),
        "to_device" to jo("events" to toDevice),
        "device_lists" to jo("changed" to changed.toList(), "left" to left.toList()),
        "device_one_time_keys_count" to counts,
        "device_unused_fallback_key_types" to caller.device.fallbackKeys.filterValues { !it.used }.keys.toList(),
    )
    return SyncResult(body, empty, at)
}

internal fun Route.syncRoutes(s: ServerState) {
    route("$C3/sync", Get) {
        handle {
            call.answer {
                val req = s.prepare(call, Access.TOKEN, false)
                val since = req.query("since")?.let { it.toLongOrNull() ?: throw invalidParam("Invalid since token $it") }
                val timeout = req.query("timeout")?.toLongOrNull() ?: 0
                val fullState = req.query("full_state") == "true"
                val setPresence = req.query("set_presence") ?: "online"
                val filter = synchronized(s) {
                    val text = req.query("filter")
                    when {
                        text == null -> emptyJson
                        text.trimStart().startsWith("{") -> parseFilter(text)!!
                        else -> req.me.filters.getOrNull(text.toIntOrNull() ?: -1) ?: throw notFound("Unknown filter $text")
                    }
                }
                val deadline = now() + timeout
                var result: SyncResult
                while (true) {
                    result = synchronized(s) { s.sync(req.self, since, fullState, filter, setPresence) }
                    val remaining = deadline - now()
                    if (!result.empty || since == null || remaining <= 0) break
                    val seen = result.at
                    withTimeoutOrNull(remaining) { s.position.first { it > seen } } ?: break
                }
                result.body
            }
        }
    }
    api(s, Post, "$C3/user/{userId}/filter") {
        val user = ownUser()
        user.filters += body
        jo("filter_id" to "${user.filters.size - 1}")
    }
    api(s, Get, "$C3/user/{userId}/filter/{filterId}") {
        ownUser().filters.getOrNull(path("filterId").toIntOrNull() ?: -1) ?: throw notFound("Unknown filter ${path("filterId")}")
    }
}
