/** Part of the Matrix homeserver stand-in used for tests and the start command (not a product): its in-memory state. */
package de.taldevel.stubs.homeserver

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import java.security.SecureRandom

/** A Matrix error answer: HTTP [status], `errcode`, `error` and any further fields (UIA state, current_version). */
internal class MatrixError(
    val status: Int,
    val errcode: String?,
    message: String?,
    val extra: JsonObject = JsonObject(emptyMap()),
) : Exception(message) {
    fun body(): JsonObject = JsonObject(jo("errcode" to errcode, "error" to message) + extra)
}

internal fun forbidden(message: String) = MatrixError(403, "M_FORBIDDEN", message)
internal fun notFound(message: String) = MatrixError(404, "M_NOT_FOUND", message)
internal fun badJson(message: String) = MatrixError(400, "M_BAD_JSON", message)
internal fun missingParam(message: String) = MatrixError(400, "M_MISSING_PARAM", message)
internal fun invalidParam(message: String) = MatrixError(400, "M_INVALID_PARAM", message)

/** Turns plain Kotlin values (strings, numbers, booleans, maps, lists, Json) into Json. */
internal fun j(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(value.map { j(it) })
    else -> JsonPrimitive(value.toString())
}

/** A Json object of the pairs whose value is not null, in their order. */
internal fun jo(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.filter { it.second != null }.associate { it.first to j(it.second) })

/** This object with the given fields set (a null value removes the field). */
internal fun JsonObject.with(vararg pairs: Pair<String, Any?>): JsonObject {
    val map = LinkedHashMap<String, JsonElement>(this)
    for ((key, value) in pairs) if (value == null) map.remove(key) else map[key] = j(value)
    return JsonObject(map)
}

internal val emptyJson = JsonObject(emptyMap())
internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
internal fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
internal fun JsonObject.arr(key: String): JsonArray? = this[key] as? JsonArray
internal fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
internal fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull
internal fun JsonArray.strings(): List<String> = mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

private val random = SecureRandom()
private const val LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

/** A random string of [length] letters and digits from [alphabet]. */
internal fun randomString(length: Int, alphabet: String = LETTERS): String =
    String(CharArray(length) { alphabet[random.nextInt(alphabet.length)] })

internal fun randomDigits(length: Int): String = randomString(length, "0123456789")
internal fun now(): Long = System.currentTimeMillis()

/** A logged-in access token: its user and device. */
internal class Caller(val user: User, val device: Device, val token: String) {
    val deviceKey: String get() = "${user.id}|${device.id}"
}

/** A timestamped value of the sync stream (account data). */
internal class Stamped(val content: JsonObject, val pos: Long)

/** An account with its profile, devices, account data, presence, cross-signing keys, push rules and backups. */
internal class User(val id: String, var password: String?, val sso: Boolean, val guest: Boolean) {
    val localpart = id.removePrefix("@").substringBefore(':')
    var displayName: String? = localpart
    var avatarUrl: String? = null
    val devices = linkedMapOf<String, Device>()
    val accountData = linkedMapOf<String, Stamped>()
    val roomAccountData = mutableMapOf<String, LinkedHashMap<String, Stamped>>()
    var presence = "offline"
    var statusMsg: String? = null
    var lastActive = now()
    var presencePos = 0L
    val filters = mutableListOf<JsonObject>()
    val crossSigning = linkedMapOf<String, JsonObject>()
    val pushRules: LinkedHashMap<String, MutableList<JsonObject>> = defaultPushRules(this)
    val notifications = mutableListOf<Notification>()
    val forgotten = mutableSetOf<String>()
    val threepids = mutableListOf<Pair<String, String>>()
    val backups = mutableListOf<Backup>()
}

/** A device of a user: its token, keys and to-device inbox. */
internal class Device(val id: String, var displayName: String?) {
    var token: String? = null
    var lastSeen = now()
    var keys: JsonObject? = null
    val oneTimeKeys = linkedMapOf<String, JsonElement>()
    val fallbackKeys = linkedMapOf<String, FallbackKey>()
    val inbox = mutableListOf<Pair<Long, JsonObject>>()
    val txns = mutableMapOf<String, String>()
}

internal class FallbackKey(val keyId: String, val key: JsonElement, var used: Boolean = false)

/** A room event; state events have a [stateKey]. */
internal class Event(
    val id: String,
    val roomId: String,
    val type: String,
    val sender: String,
    val stateKey: String?,
    var content: JsonObject,
    val ts: Long,
    val pos: Long,
    var unsigned: JsonObject,
    val txn: Pair<String, String>?,
    val redacts: String?,
) {
    /** The client format of the event; the transaction id only for the device that sent it. */
    fun json(viewer: Caller? = null, withRoomId: Boolean = true): JsonObject {
        var u = unsigned.with("age" to now() - ts)
        if (txn != null && viewer != null && txn.first == viewer.deviceKey) u = u.with("transaction_id" to txn.second)
        return jo(
            "content" to content,
            "event_id" to id,
            "origin_server_ts" to ts,
            "room_id" to roomId.takeIf { withRoomId },
            "sender" to sender,
            "state_key" to stateKey,
            "type" to type,
            "redacts" to redacts,
            "unsigned" to u,
        )
    }

    fun stripped(): JsonObject = jo("type" to type, "state_key" to stateKey, "sender" to sender, "content" to content)
    val relatesTo: JsonObject? get() = content.obj("m.relates_to")
}

internal class Receipt(val type: String, val userId: String, val eventId: String, val ts: Long, val threadId: String?, val pos: Long)
internal class Notification(val roomId: String, val event: Event, val actions: JsonArray, val highlight: Boolean)

/** A room: its timeline (in stream order), current state, typing users and receipts. */
internal class Room(val id: String, val creator: String) {
    val timeline = mutableListOf<Event>()
    val byId = mutableMapOf<String, Event>()
    val state = linkedMapOf<String, Event>()
    var published = false
    val typing = linkedMapOf<String, Long>()
    var typingPos = 0L
    val receipts = mutableListOf<Receipt>()

    fun stateEvent(type: String, key: String = ""): Event? = state["$type|$key"]
    fun content(type: String, key: String = ""): JsonObject? = stateEvent(type, key)?.content
    fun membership(userId: String): String? = content("m.room.member", userId)?.str("membership")
    fun members(membership: String): List<String> =
        state.values.filter { it.type == "m.room.member" && it.content.str("membership") == membership }.map { it.stateKey!! }

    val joinRule: String get() = content("m.room.join_rules")?.str("join_rule") ?: "invite"
    val historyVisibility: String get() = content("m.room.history_visibility")?.str("history_visibility") ?: "shared"
    private val powerLevels: JsonObject? get() = content("m.room.power_levels")

    fun power(userId: String): Long {
        val levels = powerLevels ?: return if (userId == creator) 100 else 0
        return levels.obj("users")?.get(userId)?.num() ?: levels["users_default"]?.num() ?: 0
    }

    fun level(name: String, default: Long): Long = powerLevels?.get(name)?.num() ?: default

    fun eventLevel(type: String, isState: Boolean): Long =
        powerLevels?.obj("events")?.get(type)?.num()
            ?: if (isState) level("state_default", if (powerLevels == null) 0 else 50) else level("events_default", 0)

    fun requireJoined(user: User) {
        if (membership(user.id) != "join") throw forbidden("You are not joined to ${id}")
    }

    fun requirePower(user: User, needed: Long, what: String) {
        if (power(user.id) < needed) throw forbidden("Your power level is too low to $what")
    }
}

internal fun JsonElement.num(): Long? = (this as? JsonPrimitive)?.longOrNull

/** Which events of a room a user may see, by history visibility and the user's membership at each event. */
internal class Visibility(room: Room, private val userId: String) {
    private val memberships = mutableListOf<Pair<Long, String>>()
    private val visibilities = mutableListOf<Pair<Long, String>>()

    init {
        for (e in room.timeline) {
            if (e.type == "m.room.member" && e.stateKey == userId) memberships += e.pos to (e.content.str("membership") ?: "leave")
            if (e.type == "m.room.history_visibility" && e.stateKey == "") {
                visibilities += e.pos to (e.content.str("history_visibility") ?: "shared")
            }
        }
    }

    fun membershipAt(pos: Long): String? = memberships.lastOrNull { it.first <= pos }?.second

    fun canSee(e: Event): Boolean {
        // This stub picks the history visibility in force strictly before each event, including
        // when the event is itself an m.room.history_visibility change. The Matrix client-server
        // spec instead lets a user see such a change event if the setting either before or after
        // it would allow them to see it. As a result, this stub can hide a visibility change that
        // a spec-following homeserver would show.
        val visibility = visibilities.lastOrNull { it.first < e.pos }?.second ?: "shared"
        if (visibility == "world_readable") return true
        if (e.type == "m.room.member" && e.stateKey == userId) return true
        val membership = membershipAt(e.pos)
        if (membership == "join") return true
        if (visibility == "shared" && memberships.any { it.first > e.pos && it.second == "join" }) return true
        return visibility == "invited" && membership == "invite"
    }
}

internal class Alias(val roomId: String, val creator: String)
internal class Validation(val sid: String, val clientSecret: String, val medium: String, val address: String, val token: String) {
    var validated = false
}

internal class StoredMedia(val bytes: ByteArray, val contentType: String, val fileName: String?)

/** A room key backup version with its sessions. */
internal class Backup(val version: String, val algorithm: String, var authData: JsonObject) {
    val rooms = linkedMapOf<String, LinkedHashMap<String, JsonObject>>()
    var etag = 0L
    var deleted = false
    val count: Int get() = rooms.values.sumOf { it.size }
}

/** A user-interactive authentication session. */
internal class UiaSession(val id: String, val userId: String?, val flows: List<List<String>>, val params: JsonObject) {
    val completed = linkedSetOf<String>()
    val threepids = mutableListOf<Pair<String, String>>()
}

/** All state of the server; guarded by its own monitor (`synchronized(state)`). */
internal class ServerState(val serverName: String, val registrationTokens: Set<String>) {
    var baseUrl = ""
    var pos = 0L
    val position = MutableStateFlow(0L)
    var scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val users = linkedMapOf<String, User>()
    val tokens = mutableMapOf<String, Pair<String, String>>()
    val loginTokens = mutableMapOf<String, Pair<String, Long>>()
    val rooms = linkedMapOf<String, Room>()
    val aliases = linkedMapOf<String, Alias>()
    val uiaSessions = mutableMapOf<String, UiaSession>()
    val validations = mutableMapOf<String, Validation>()
    val media = mutableMapOf<String, StoredMedia>()
    val deviceChanges = mutableListOf<Pair<Long, String>>()
    val pushers = mutableListOf<Pair<String, JsonObject>>()

    /** Advances the stream position and wakes long-polling syncs. */
    fun next(): Long {
        pos += 1
        position.value = pos
        return pos
    }

    fun fullUserId(user: String): String = if (user.startsWith("@")) user else "@${user.lowercase()}:$serverName"
    fun user(id: String): User = users[id] ?: throw notFound("Unknown user $id")
    fun room(id: String): Room = rooms[id] ?: throw notFound("Unknown room $id")

    fun createUser(localpart: String, password: String?, sso: Boolean, guest: Boolean): User {
        val user = User("@$localpart:$serverName", password, sso, guest)
        users[user.id] = user
        user.accountData["m.push_rules"] = Stamped(pushRulesJson(user), next())
        return user
    }

    /** A new access token for the user on [deviceId] (reused if known, else created). */
    fun newLogin(user: User, deviceId: String?, displayName: String?): Caller {
        val device = deviceId?.let { user.devices[it] } ?: Device(deviceId ?: randomString(10, "ABCDEFGHIJKLMNOPQRSTUVWXYZ"), displayName)
        if (user.devices[device.id] == null) {
            user.devices[device.id] = device
            deviceChanges += next() to user.id
        }
        device.token?.let { tokens.remove(it) }
        val token = "tok_" + randomString(40)
        device.token = token
        tokens[token] = user.id to device.id
        return Caller(user, device, token)
    }

    fun deleteDevice(user: User, deviceId: String) {
        val device = user.devices.remove(deviceId) ?: return
        device.token?.let { tokens.remove(it) }
        deviceChanges += next() to user.id
    }

    /** The users ignored by [user] (m.ignored_user_list). */
    fun ignoredBy(user: User): Set<String> = user.accountData["m.ignored_user_list"]?.content?.obj("ignored_users")?.keys ?: emptySet()

    /** The user and everyone who shares a joined room with them. */
    fun peers(user: User): Set<String> =
        rooms.values.filter { it.membership(user.id) == "join" }.flatMap { it.members("join") }.toSet() + user.id

    /** The state of the room after the events up to stream position [pos]. */
    fun stateAt(room: Room, pos: Long): Map<String, Event> {
        val result = linkedMapOf<String, Event>()
        for (e in room.timeline) {
            if (e.pos > pos) break
            if (e.stateKey != null) result["${e.type}|${e.stateKey}"] = e
        }
        return result
    }
}
