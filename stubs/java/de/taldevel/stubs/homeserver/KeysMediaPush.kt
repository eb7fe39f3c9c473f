/** Part of the Matrix homeserver stand-in used for tests and the start command (not a product): keys, backup, media, push. */
package de.taldevel.stubs.homeserver

import io.ktor.server.routing.Route
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** [target] with the `signatures` of [signed] merged in. */
private fun mergeSignatures(target: JsonObject, signed: JsonObject): JsonObject {
    val merged = LinkedHashMap<String, JsonElement>(target.obj("signatures") ?: emptyJson)
    for ((signer, keys) in signed.obj("signatures") ?: emptyJson) {
        merged[signer] = JsonObject((merged[signer] as? JsonObject ?: emptyJson) + (keys as? JsonObject ?: emptyJson))
    }
    return target.with("signatures" to JsonObject(merged))
}

private fun oneTimeKeyCounts(device: Device): JsonObject =
    j(device.oneTimeKeys.keys.groupingBy { it.substringBefore(':') }.eachCount()) as JsonObject

private fun ServerState.uploadKeys(caller: Caller, body: JsonObject): JsonObject {
    val device = caller.device
    body.obj("device_keys")?.let { keys ->
        if (keys.str("user_id") != caller.user.id || keys.str("device_id") != device.id) throw badJson("device_keys are not of this device")
        if (keys != device.keys) {
            device.keys = keys
            deviceChanges += next() to caller.user.id
        }
    }
    body.obj("one_time_keys")?.forEach { (id, key) -> device.oneTimeKeys[id] = key }
    body.obj("fallback_keys")?.forEach { (id, key) -> device.fallbackKeys[id.substringBefore(':')] = FallbackKey(id, key) }
    return jo("one_time_key_counts" to oneTimeKeyCounts(device))
}

private fun ServerState.queryKeys(caller: Caller, body: JsonObject): JsonObject {
    val deviceKeys = linkedMapOf<String, Map<String, JsonObject>>()
    val master = linkedMapOf<String, JsonObject>()
    val selfSigning = linkedMapOf<String, JsonObject>()
    val userSigning = linkedMapOf<String, JsonObject>()
    for ((userId, wanted) in body.obj("device_keys") ?: emptyJson) {
        val user = users[userId] ?: continue
        val ids = (wanted as? JsonArray)?.strings().orEmpty()
        deviceKeys[userId] = user.devices.values.filter { it.keys != null && (ids.isEmpty() || it.id in ids) }.associate { device ->
            device.id to device.keys!!.with("unsigned" to jo("device_display_name" to device.displayName))
        }
        user.crossSigning["master"]?.let { master[userId] = it }
        user.crossSigning["self_signing"]?.let { selfSigning[userId] = it }
        if (userId == caller.user.id) user.crossSigning["user_signing"]?.let { userSigning[userId] = it }
    }
    return jo(
        "device_keys" to deviceKeys,
        "master_keys" to master,
        "self_signing_keys" to selfSigning,
        "user_signing_keys" to userSigning,
        "failures" to emptyJson,
    )
}

private fun ServerState.claimKeys(body: JsonObject): JsonObject {
    val claimed = linkedMapOf<String, LinkedHashMap<String, JsonObject>>()
    for ((userId, devices) in body.obj("one_time_keys") ?: emptyJson) {
        val user = users[userId] ?: continue
        for ((deviceId, algorithm) in devices as? JsonObject ?: continue) {
            val device = user.devices[deviceId] ?: continue
            val alg = (algorithm as? JsonPrimitive)?.content ?: continue
            val id = device.oneTimeKeys.keys.firstOrNull { it.substringBefore(':') == alg }
            val key = if (id != null) {
                jo(id to device.oneTimeKeys.remove(id))
            } else {
                device.fallbackKeys[alg]?.let { it.used = true; jo(it.keyId to it.key) } ?: continue
            }
            claimed.getOrPut(userId) { linkedMapOf() }[deviceId] = key
        }
    }
    return jo("one_time_keys" to claimed, "failures" to emptyJson)
}

/** The id of a cross-signing key object: the public key of its only `keys` entry. */
private fun crossSigningKeyId(key: JsonObject): String? = key.obj("keys")?.keys?.firstOrNull()?.substringAfter(':')

private fun ServerState.uploadCrossSigning(user: User, body: JsonObject): JsonObject {
    val given = mapOf("master" to body.obj("master_key"), "self_signing" to body.obj("self_signing_key"), "user_signing" to body.obj("user_signing_key"))
        .filterValues { it != null }.mapValues { it.value!! }
    val unchanged = given.all { (name, key) -> user.crossSigning[name] == key }
    if (user.crossSigning["master"] != null && !unchanged) uia(body, userFlows(user), user)
    if (!unchanged) {
        user.crossSigning.putAll(given)
        deviceChanges += next() to user.id
    }
    return emptyJson
}

private fun ServerState.uploadSignatures(body: JsonObject): JsonObject {
    val failures = linkedMapOf<String, LinkedHashMap<String, JsonObject>>()
    for ((userId, keys) in body) {
        val user = users[userId]
        for ((keyId, signed) in keys as? JsonObject ?: continue) {
            val signedKey = signed as? JsonObject ?: continue
            val device = user?.devices?.get(keyId)
            val crossKey = user?.crossSigning?.entries?.firstOrNull { crossSigningKeyId(it.value) == keyId }
            when {
                // The uploaded signatures are merged in as given, with no check that they verify.
                // So the M_INVALID_SIGNATURE failure that the Matrix spec shows for this endpoint
                // never comes from here; only an unknown key id lands in failures.
                device?.keys != null -> device.keys = mergeSignatures(device.keys!!, signedKey)
                crossKey != null -> user.crossSigning[crossKey.key] = mergeSignatures(crossKey.value, signedKey)
                else -> {
                    failures.getOrPut(userId) { linkedMapOf() }[keyId] = jo("errcode" to "M_NOT_FOUND", "error" to "Unknown key")
                    continue
                }
            }
            deviceChanges += next() to userId
        }
    }
    return jo("failures" to failures)
}

private fun ServerState.keyChanges(user: User, from: Long, to: Long?): JsonObject {
    val peers = peers(user)
    val changed = deviceChanges.filter { it.first > from && (to == null || it.first <= to) && it.second in peers }.map { it.second }.distinct()
    // left is always empty here, whereas the Matrix spec lists in it the users who no longer share
    // an encrypted room with the caller.
    return jo("changed" to changed, "left" to emptyList<String>())
}

private fun ServerState.sendToDevice(caller: Caller, type: String, txnId: String, body: JsonObject): JsonObject {
    val key = "toDevice|$txnId"
    if (key in caller.device.txns) return emptyJson
    val at = next()
    for ((userId, devices) in body.obj("messages") ?: emptyJson) {
        val user = users[userId] ?: continue
        for ((deviceId, content) in devices as? JsonObject ?: continue) {
            val targets = if (deviceId == "*") user.devices.values.toList() else listOfNotNull(user.devices[deviceId])
            val event = jo("type" to type, "sender" to caller.user.id, "content" to content)
            targets.forEach { it.inbox += at to event }
        }
    }
    caller.device.txns[key] = txnId
    return emptyJson
}

private fun backupJson(backup: Backup): JsonObject = jo(
    "algorithm" to backup.algorithm,
    "auth_data" to backup.authData,
    "count" to backup.count,
    "etag" to "${backup.etag}",
    "version" to backup.version,
)

private fun User.currentBackup(): Backup? = backups.lastOrNull { !it.deleted }
private fun User.backup(version: String): Backup = backups.firstOrNull { it.version == version && !it.deleted } ?: throw notFound("Unknown backup version $version")

/** The backup a key request names by `version` (it must be the current one for writing). */
private fun Req.keyBackup(write: Boolean): Backup {
    val current = me.currentBackup()
    val version = query("version") ?: current?.version ?: throw notFound("No backup version")
    if (write && current?.version != version) {
        throw MatrixError(403, "M_WRONG_ROOM_KEYS_VERSION", "Wrong backup version", jo("current_version" to current?.version))
    }
    return me.backup(version)
}

/** Whether backed-up session data [new] is better than [old] (verified, lower first index, fewer forwards). */
private fun better(new: JsonObject, old: JsonObject?): Boolean {
    if (old == null) return true
    val newVerified = new.bool("is_verified") == true
    val oldVerified = old.bool("is_verified") == true
    if (newVerified != oldVerified) return newVerified
    val newIndex = new.long("first_message_index") ?: Long.MAX_VALUE
    val oldIndex = old.long("first_message_index") ?: Long.MAX_VALUE
    if (newIndex != oldIndex) return newIndex < oldIndex
    return (new.long("forwarded_count") ?: 0) < (old.long("forwarded_count") ?: 0)
}

private fun storeKeys(backup: Backup, rooms: Map<String, JsonObject>): JsonObject {
    for ((roomId, sessions) in rooms) {
        for ((sessionId, data) in sessions) {
            val stored = backup.rooms.getOrPut(roomId) { linkedMapOf() }
            if (data is JsonObject && better(data, stored[sessionId])) {
                stored[sessionId] = data
                backup.etag++
            }
        }
    }
    return jo("count" to backup.count, "etag" to "${backup.etag}")
}

private fun deleteKeys(backup: Backup, roomId: String?, sessionId: String?): JsonObject {
    when {
        roomId == null -> backup.rooms.clear()
        sessionId == null -> backup.rooms.remove(roomId)
        else -> backup.rooms[roomId]?.remove(sessionId)
    }
    backup.etag++
    return jo("count" to backup.count, "etag" to "${backup.etag}")
}

internal fun Route.keyRoutes(s: ServerState) {
    api(s, Post, "$C3/keys/upload") { s.uploadKeys(self, body) }
    api(s, Post, "$C3/keys/query") { s.queryKeys(self, body) }
    api(s, Post, "$C3/keys/claim") { s.claimKeys(body) }
    api(s, Get, "$C3/keys/changes") {
        s.keyChanges(me, query("from")?.toLongOrNull() ?: throw missingParam("Missing from"), query("to")?.toLongOrNull())
    }
    api(s, Post, "$C3/keys/device_signing/upload") { s.uploadCrossSigning(me, body) }
    api(s, Post, "$C3/keys/signatures/upload") { s.uploadSignatures(body) }
    api(s, Put, "$C3/sendToDevice/{type}/{txnId}") { s.sendToDevice(self, path("type"), path("txnId"), body) }
    api(s, Post, "$C3/room_keys/version") {
        val algorithm = body.str("algorithm") ?: throw missingParam("Missing algorithm")
        val backup = Backup("${me.backups.size + 1}", algorithm, body.obj("auth_data") ?: throw missingParam("Missing auth_data"))
        me.backups += backup
        jo("version" to backup.version)
    }
    api(s, Get, "$C3/room_keys/version") { backupJson(me.currentBackup() ?: throw notFound("No current backup version")) }
    api(s, Get, "$C3/room_keys/version/{version}") { backupJson(me.backup(path("version"))) }
    api(s, Put, "$C3/room_keys/version/{version}") {
        val backup = me.backup(path("version"))
        if (body.str("algorithm") != backup.algorithm) throw invalidParam("The algorithm does not match")
        if (body.str("version") != null && body.str("version") != backup.version) throw invalidParam("The version does not match")
        backup.authData = body.obj("auth_data") ?: throw missingParam("Missing auth_data")
        emptyJson
    }
    api(s, Delete, "$C3/room_keys/version/{version}") {
        me.backup(path("version")).deleted = true
        emptyJson
    }
    api(s, Put, "$C3/room_keys/keys") {
        storeKeys(keyBackup(true), body.obj("rooms").orEmpty().mapValues { (it.value as? JsonObject)?.obj("sessions") ?: emptyJson })
    }
    api(s, Put, "$C3/room_keys/keys/{roomId}") { storeKeys(keyBackup(true), mapOf(path("roomId") to (body.obj("sessions") ?: emptyJson))) }
    api(s, Put, "$C3/room_keys/keys/{roomId}/{sessionId}") { storeKeys(keyBackup(true), mapOf(path("roomId") to jo(path("sessionId") to body))) }
    api(s, Get, "$C3/room_keys/keys") { jo("rooms" to keyBackup(false).rooms.mapValues { jo("sessions" to it.value) }) }
    api(s, Get, "$C3/room_keys/keys/{roomId}") { jo("sessions" to keyBackup(false).rooms[path("roomId")].orEmpty()) }
    api(s, Get, "$C3/room_keys/keys/{roomId}/{sessionId}") {
        keyBackup(false).rooms[path("roomId")]?.get(path("sessionId")) ?: throw notFound("No backed-up key for this session")
    }
    api(s, Delete, "$C3/room_keys/keys") { deleteKeys(keyBackup(true), null, null) }
    api(s, Delete, "$C3/room_keys/keys/{roomId}") { deleteKeys(keyBackup(true), path("roomId"), null) }
    api(s, Delete, "$C3/room_keys/keys/{roomId}/{sessionId}") { deleteKeys(keyBackup(true), path("roomId"), path("sessionId")) }
}

/** Media types a browser may show inline; others are served as attachments. */
private val inlineTypes = setOf("text/plain", "text/css", "application/json", "application/ld+json", "image/jpeg", "image/gif", "image/png", "image/apng", "image/webp", "image/avif", "video/mp4", "video/webm", "video/ogg", "video/quicktime", "audio/mp4", "audio/webm", "audio/aac", "audio/mpeg", "audio/ogg", "audio/wave", "audio/wav", "audio/x-wav", "audio/x-pn-wav", "audio/flac", "audio/x-flac")

private fun ServerState.download(req: Req): BytesOut {
    val server = req.path("serverName")
    // Media under any server name other than this one is reported as unknown here, whereas a
    // Matrix homeserver fetches remote media over federation.
    val media = media[req.path("mediaId")]?.takeIf { server == serverName } ?: throw notFound("Unknown media")
    val name = req.call.parameters["fileName"] ?: media.fileName
    val disposition = if (media.contentType.substringBefore(';').trim() in inlineTypes) "inline" else "attachment"
    val headers = linkedMapOf("Cross-Origin-Resource-Policy" to "cross-origin")
    headers["Content-Disposition"] = disposition + (name?.let { "; filename=\"${it.replace("\"", "")}\"" } ?: "")
    return BytesOut(media.bytes, media.contentType, headers)
}

internal fun Route.mediaRoutes(s: ServerState) {
    api(s, Post, "$M3/upload", rawBody = true) {
        val id = randomString(24)
        // The upload is stored whatever its size, even though 100 MiB is advertised as
        // m.upload.size below; the Matrix spec has the server refuse larger uploads with
        // M_TOO_LARGE.
        s.media[id] = StoredMedia(bytes ?: ByteArray(0), header("Content-Type") ?: "application/octet-stream", query("filename"))
        jo("content_uri" to "mxc://${s.serverName}/$id")
    }
    // The thumbnail paths share the download handler, so they return the stored bytes unscaled and
    // ignore width, height and method. The Matrix spec expects a thumbnail of about the asked
    // size.
    for (path in listOf("download/{serverName}/{mediaId}", "download/{serverName}/{mediaId}/{fileName}", "thumbnail/{serverName}/{mediaId}")) {
        api(s, Get, "$C1/media/$path") { s.download(this) }
        api(s, Get, "$M3/$path", Access.NONE) { s.download(this) }
    }
    api(s, Get, "$C1/media/config") { jo("m.upload.size" to 100L * 1024 * 1024) }
    api(s, Get, "$M3/config") { jo("m.upload.size" to 100L * 1024 * 1024) }
}

private val kinds = listOf("override", "content", "room", "sender", "underride")

private fun rule(id: String, actions: List<Any>, conditions: List<JsonObject>? = null, pattern: String? = null, enabled: Boolean = true) =
    jo("rule_id" to id, "default" to true, "enabled" to enabled, "actions" to actions, "conditions" to conditions, "pattern" to pattern)

private fun match(key: String, pattern: String) = jo("kind" to "event_match", "key" to key, "pattern" to pattern)
private val sound = jo("set_tweak" to "sound", "value" to "default")
private val highlight = jo("set_tweak" to "highlight")
private val noHighlight = jo("set_tweak" to "highlight", "value" to false)

/** The spec's server-default push rules for [user]. */
internal fun defaultPushRules(user: User): LinkedHashMap<String, MutableList<JsonObject>> = linkedMapOf(
    "override" to mutableListOf(
        rule(".m.rule.master", emptyList(), emptyList(), enabled = false),
        rule(".m.rule.suppress_notices", emptyList(), listOf(match("content.msgtype", "m.notice"))),
        rule(
            ".m.rule.invite_for_me",
            listOf("notify", sound, noHighlight),
            listOf(match("type", "m.room.member"), match("content.membership", "invite"), match("state_key", user.id)),
        ),
        rule(".m.rule.member_event", emptyList(), listOf(match("type", "m.room.member"))),
        rule(
            ".m.rule.is_user_mention",
            listOf("notify", highlight, sound),
            listOf(jo("kind" to "event_property_contains", "key" to "content.m\\.mentions.user_ids", "value" to user.id)),
        ),
        rule(".m.rule.contains_display_name", listOf("notify", highlight, sound), listOf(jo("kind" to "contains_display_name"))),
        rule(
            ".m.rule.is_room_mention",
            listOf("notify", highlight),
            listOf(
                jo("kind" to "event_property_is", "key" to "content.m\\.mentions.room", "value" to true),
                jo("kind" to "sender_notification_permission", "key" to "room"),
            ),
        ),
        rule(
            ".m.rule.roomnotif",
            listOf("notify", highlight),
            listOf(match("content.body", "@room"), jo("kind" to "sender_notification_permission", "key" to "room")),
        ),
        rule(".m.rule.tombstone", listOf("notify", highlight), listOf(match("type", "m.room.tombstone"), match("state_key", ""))),
        rule(".m.rule.reaction", emptyList(), listOf(match("type", "m.reaction"))),
        rule(".m.rule.room.server_acl", emptyList(), listOf(match("type", "m.room.server_acl"), match("state_key", ""))),
        rule(
            ".m.rule.suppress_edits",
            emptyList(),
            listOf(jo("kind" to "event_property_is", "key" to "content.m\\.relates_to.rel_type", "value" to "m.replace")),
        ),
    ),
    "content" to mutableListOf(rule(".m.rule.contains_user_name", listOf("notify", highlight, sound), pattern = user.localpart)),
    "room" to mutableListOf(),
    "sender" to mutableListOf(),
    "underride" to mutableListOf(
        rule(".m.rule.call", listOf("notify", jo("set_tweak" to "sound", "value" to "ring"), noHighlight), listOf(match("type", "m.call.invite"))),
        rule(
            ".m.rule.encrypted_room_one_to_one",
            listOf("notify", sound, noHighlight),
            listOf(jo("kind" to "room_member_count", "is" to "2"), match("type", "m.room.encrypted")),
        ),
        rule(
            ".m.rule.room_one_to_one",
            listOf("notify", sound, noHighlight),
            listOf(jo("kind" to "room_member_count", "is" to "2"), match("type", "m.room.message")),
        ),
        rule(".m.rule.message", listOf("notify", noHighlight), listOf(match("type", "m.room.message"))),
        rule(".m.rule.encrypted", listOf("notify", noHighlight), listOf(match("type", "m.room.encrypted"))),
    ),
)

internal fun pushRulesJson(user: User): JsonObject = jo("global" to user.pushRules)

private fun ServerState.pushRulesChanged(user: User) {
    user.accountData["m.push_rules"] = Stamped(pushRulesJson(user), next())
}

/** The value at a dotted key path of the event (dots in names escaped with a backslash). */
private fun valueAt(event: JsonObject, key: String): JsonElement? {
    val parts = mutableListOf(StringBuilder())
    var i = 0
    while (i < key.length) {
        val c = key[i]
        when {
            c == '\\' && i + 1 < key.length -> parts.last().append(key[++i])
            c == '.' -> parts += StringBuilder()
            else -> parts.last().append(c)
        }
        i++
    }
    var value: JsonElement? = event
    for (part in parts) value = (value as? JsonObject)?.get(part.toString())
    return value
}

private fun globRegex(pattern: String): Regex =
    Regex(pattern.map { if (it == '*') ".*" else if (it == '?') "." else Regex.escape("$it") }.joinToString(""), RegexOption.IGNORE_CASE)

private fun containsWord(body: String, pattern: String): Boolean =
    Regex("(^|\\W)${globRegex(pattern).pattern}(\\W|$)", RegexOption.IGNORE_CASE).containsMatchIn(body)

private fun conditionHolds(condition: JsonObject, eventJson: JsonObject, room: Room, event: Event, user: User): Boolean = when (condition.str("kind")) {
    "event_match" -> {
        val value = (valueAt(eventJson, condition.str("key") ?: "") as? JsonPrimitive)?.takeIf { it.isString }?.content
        val pattern = condition.str("pattern") ?: ""
        value != null && if (condition.str("key") == "content.body") containsWord(value, pattern) else globRegex(pattern).matches(value)
    }
    "event_property_is" -> valueAt(eventJson, condition.str("key") ?: "").let { it is JsonPrimitive && it == condition["value"] }
    "event_property_contains" -> (valueAt(eventJson, condition.str("key") ?: "") as? JsonArray)?.contains(condition["value"]) == true
    "contains_display_name" -> {
        val name = room.content("m.room.member", user.id)?.str("displayname") ?: user.displayName
        val body = event.content.str("body")
        !name.isNullOrEmpty() && body != null && containsWord(body, name.replace("*", "\\*"))
    }
    "room_member_count" -> {
        val spec = condition.str("is") ?: ""
        val operator = spec.takeWhile { it in "=<>" }
        val number = spec.drop(operator.length).toLongOrNull()
        val count = room.members("join").size.toLong()
        number != null && when (operator) {
            "", "==" -> count == number
            "<" -> count < number
            ">" -> count > number
            "<=" -> count <= number
            ">=" -> count >= number
            else -> false
        }
    }
    "sender_notification_permission" -> {
        val levels = room.content("m.room.power_levels")?.obj("notifications")
        room.power(event.sender) >= (levels?.get(condition.str("key") ?: "")?.num() ?: 50)
    }
    else -> false
}

/** The actions of the first matching enabled push rule of [user] for [event], or null. */
private fun pushActions(user: User, room: Room, event: Event): JsonArray? {
    val eventJson = event.json()
    for (kind in kinds) {
        for (rule in user.pushRules[kind].orEmpty()) {
            if (rule.bool("enabled") == false) continue
            val matches = when (kind) {
                "content" -> event.content.str("body")?.let { containsWord(it, rule.str("pattern") ?: "") } == true
                "room" -> rule.str("rule_id") == room.id
                "sender" -> rule.str("rule_id") == event.sender
                else -> rule.arr("conditions").orEmpty().all { conditionHolds(it as JsonObject, eventJson, room, event, user) }
            }
            if (matches) return rule.arr("actions") ?: JsonArray(emptyList())
        }
    }
    return null
}

/** Records a notification for each member whose push rules say notify for [event]. */
internal fun ServerState.evaluatePush(room: Room, event: Event) {
    val targets = room.members("join").toMutableSet()
    if (event.type == "m.room.member") event.stateKey?.let { targets += it }
    targets -= event.sender
    for (userId in targets) {
        val user = users[userId] ?: continue
        if (event.sender in ignoredBy(user)) continue
        val actions = pushActions(user, room, event) ?: continue
        if (actions.none { (it as? JsonPrimitive)?.content == "notify" }) continue
        val highlight = actions.any {
            it is JsonObject && it.str("set_tweak") == "highlight" && it["value"]?.let { value -> (value as? JsonPrimitive)?.content != "false" } != false
        }
        user.notifications += Notification(room.id, event, actions, highlight)
    }
}

private fun Req.ruleOf(): Pair<MutableList<JsonObject>, Int> {
    val kind = path("kind")
    val rules = me.pushRules[kind] ?: throw invalidParam("Unknown rule kind $kind")
    val index = rules.indexOfFirst { it.str("rule_id") == path("ruleId") }
    if (index < 0) throw notFound("Unknown push rule ${path("ruleId")}")
    return rules to index
}

private fun ServerState.putRule(req: Req): JsonObject {
    val user = req.me
    val kind = req.path("kind")
    val id = req.path("ruleId")
    val rules = user.pushRules[kind] ?: throw invalidParam("Unknown rule kind $kind")
    if (id.startsWith(".")) throw invalidParam("Rule ids starting with a dot are the server's")
    if (kind == "content" && req.body.str("pattern") == null) throw missingParam("Missing pattern")
    val rule = jo(
        "rule_id" to id,
        "default" to false,
        "enabled" to true,
        "actions" to (req.body.arr("actions") ?: throw missingParam("Missing actions")),
        "conditions" to req.body.arr("conditions")?.takeIf { kind == "override" || kind == "underride" },
        "pattern" to req.body.str("pattern")?.takeIf { kind == "content" },
    )
    val existing = rules.indexOfFirst { it.str("rule_id") == id }
    val before = req.query("before")
    val after = req.query("after")
    if (existing >= 0 && before == null && after == null) {
        rules[existing] = rule
    } else {
        if (existing >= 0) rules.removeAt(existing)
        val anchor = before ?: after
        val index = if (anchor != null) {
            val at = rules.indexOfFirst { it.str("rule_id") == anchor }
            if (at < 0) throw notFound("Unknown push rule $anchor")
            if (anchor.startsWith(".")) throw invalidParam("Rules can not be placed relative to server rules")
            if (before != null) at else at + 1
        } else if (rules.firstOrNull()?.str("rule_id") == ".m.rule.master") {
            1
        } else {
            0
        }
        rules.add(index, rule)
    }
    pushRulesChanged(user)
    return emptyJson
}

internal fun Route.pushRoutes(s: ServerState) {
    for (path in listOf("$C3/pushrules", "$C3/pushrules/")) api(s, Get, path) { pushRulesJson(me) }
    api(s, Get, "$C3/pushrules/global/") { j(me.pushRules) }
    api(s, Get, "$C3/pushrules/global/{kind}/{ruleId}") { ruleOf().let { (rules, index) -> rules[index] } }
    api(s, Put, "$C3/pushrules/global/{kind}/{ruleId}") { s.putRule(this) }
    api(s, Delete, "$C3/pushrules/global/{kind}/{ruleId}") {
        val (rules, index) = ruleOf()
        if (rules[index].bool("default") == true) throw forbidden("Server-default rules can not be deleted")
        rules.removeAt(index)
        s.pushRulesChanged(me)
        emptyJson
    }
    for (attribute in listOf("enabled", "actions")) {
        api(s, Get, "$C3/pushrules/global/{kind}/{ruleId}/$attribute") {
            val (rules, index) = ruleOf()
            jo(attribute to rules[index][attribute])
        }
        api(s, Put, "$C3/pushrules/global/{kind}/{ruleId}/$attribute") {
            val (rules, index) = ruleOf()
            val value = body[attribute] ?: throw missingParam("Missing $attribute")
            rules[index] = rules[index].with(attribute to value)
            s.pushRulesChanged(me)
            emptyJson
        }
    }
    api(s, Get, "$C3/pushers") { jo("pushers" to s.pushers.filter { it.first == me.id }.map { it.second }) }
    api(s, Post, "$C3/pushers/set") {
        val appId = body.str("app_id") ?: throw missingParam("Missing app_id")
        val pushKey = body.str("pushkey") ?: throw missingParam("Missing pushkey")
        val kind = body.str("kind")
        s.pushers.removeAll { (owner, pusher) ->
            pusher.str("app_id") == appId && pusher.str("pushkey") == pushKey &&
                (owner == me.id || (kind != null && body.bool("append") != true))
        }
        if (kind != null) {
            for (field in listOf("app_display_name", "device_display_name", "lang", "data")) {
                if (body[field] == null) throw missingParam("Missing $field")
            }
            s.pushers += me.id to body.with("append" to null)
        }
        emptyJson
    }
    api(s, Get, "$C3/notifications") {
        val from = query("from")?.toLongOrNull()
        val limit = query("limit")?.toIntOrNull() ?: 20
        val onlyHighlight = query("only") == "highlight"
        val found = me.notifications.asReversed().filter { (from == null || it.event.pos < from) && (!onlyHighlight || it.highlight) }
        val page = found.take(limit)
        jo(
            "notifications" to page.map { n ->
                val room = s.rooms.getValue(n.roomId)
                jo(
                    "actions" to n.actions,
                    "event" to n.event.json(self),
                    "read" to (n.event.pos <= readPos(room, me)),
                    "room_id" to n.roomId,
                    "ts" to n.event.ts,
                )
            },
            "next_token" to if (found.size > limit) "${page.last().event.pos}" else null,
        )
    }
}
