/** Part of the Matrix homeserver stand-in used for tests and the start command (not a product): accounts, login, UIA, SSO. */
package de.taldevel.stubs.homeserver

import io.ktor.http.encodeURLParameter
import io.ktor.server.routing.Route
import kotlinx.serialization.json.JsonObject

/** The one identity provider of the SSO stand-in. */
private const val IDP_ID = "standin"
private const val IDP_NAME = "Stand-in SSO"
private val localpartPattern = Regex("[a-z0-9._=\\-/+]+")

/** The user named by a login or UIA identifier (m.id.user, m.id.thirdparty, m.id.phone) or the legacy `user` field. */
private fun ServerState.findUser(auth: JsonObject): User? {
    val identifier = auth.obj("identifier")
    return when (identifier?.str("type")) {
        "m.id.user" -> identifier.str("user")?.let { users[fullUserId(it)] }
        "m.id.thirdparty" -> users.values.firstOrNull { (identifier.str("medium") to identifier.str("address")) in it.threepids }
        "m.id.phone" -> {
            val address = (identifier.str("country").orEmpty() + identifier.str("phone").orEmpty()).filter { it.isDigit() }
            users.values.firstOrNull { ("msisdn" to address) in it.threepids }
        }
        else -> auth.str("user")?.let { users[fullUserId(it)] }
    }
}

/** Checks one UIA stage; adds it to the session's completed stages or answers the error. */
private fun ServerState.checkStage(session: UiaSession, type: String, auth: JsonObject): Pair<String, String>? {
    val passed = when (type) {
        "m.login.dummy" -> true
        "m.login.registration_token" -> auth.str("token") in registrationTokens
        "m.login.password" -> {
            val user = findUser(auth)
            user != null && user.id == session.userId && user.password != null && user.password == auth.str("password")
        }
        "m.login.email.identity", "m.login.msisdn" -> {
            val creds = auth.obj("threepid_creds") ?: auth.obj("threepidCreds") ?: emptyJson
            val validation = creds.str("sid")?.let { validations[it] }
            val medium = if (type == "m.login.msisdn") "msisdn" else "email"
            val ok = validation != null && validation.validated && validation.medium == medium &&
                validation.clientSecret == creds.str("client_secret")
            if (ok) session.threepids += validation!!.medium to validation.address
            ok
        }
        "m.login.sso" -> type in session.completed
        else -> return "M_UNRECOGNIZED" to "Unknown authentication type $type"
    }
    if (!passed) {
        return when (type) {
            "m.login.email.identity", "m.login.msisdn" -> "M_UNAUTHORIZED" to "The address has not been validated"
            "m.login.sso" -> "M_FORBIDDEN" to "Confirm with the identity provider first"
            "m.login.registration_token" -> "M_FORBIDDEN" to "Invalid registration token"
            else -> "M_FORBIDDEN" to "Invalid username or password"
        }
    }
    session.completed += type
    return null
}

/** User-interactive authentication: returns the session once a flow is complete, else throws the 401 answer. */
internal fun ServerState.uia(body: JsonObject, flows: List<List<String>>, user: User?): UiaSession {
    val auth = body.obj("auth")
    val session = auth?.str("session")?.let { uiaSessions[it] }
        ?: UiaSession(randomString(24), user?.id, flows, emptyJson).also { uiaSessions[it.id] = it }
    val type = auth?.str("type")
    val failure = when {
        type == null -> null
        session.flows.none { type in it } -> "M_FORBIDDEN" to "Stage $type is not offered"
        else -> checkStage(session, type, auth)
    }
    if (session.flows.any { session.completed.containsAll(it) }) {
        uiaSessions.remove(session.id)
        return session
    }
    val state = jo(
        "flows" to session.flows.map { jo("stages" to it) },
        "params" to session.params,
        "session" to session.id,
        "completed" to session.completed.toList(),
    )
    throw MatrixError(401, failure?.first, failure?.second, state)
}

/** The UIA flows that prove a logged-in user's identity. */
internal fun userFlows(user: User): List<List<String>> = buildList {
    if (user.password != null) add(listOf("m.login.password"))
    if (user.sso) add(listOf("m.login.sso"))
    if (isEmpty()) add(listOf("m.login.dummy"))
}

private fun ServerState.registrationFlows(): List<List<String>> = listOf(
    listOf(if (registrationTokens.isEmpty()) "m.login.dummy" else "m.login.registration_token"),
    listOf("m.login.email.identity"),
    listOf("m.login.msisdn"),
)

private fun ServerState.checkUsername(localpart: String) {
    if (!localpartPattern.matches(localpart)) throw MatrixError(400, "M_INVALID_USERNAME", "Invalid username $localpart")
    if (fullUserId(localpart) in users) throw MatrixError(400, "M_USER_IN_USE", "The username $localpart is taken")
}

private fun ServerState.loginAnswer(caller: Caller): JsonObject = jo(
    "user_id" to caller.user.id,
    "access_token" to caller.token,
    "device_id" to caller.device.id,
    "home_server" to serverName,
    "well_known" to jo("m.homeserver" to jo("base_url" to baseUrl)),
)

private fun ServerState.register(body: JsonObject, kind: String): JsonObject {
    val deviceId = body.str("device_id")
    val displayName = body.str("initial_device_display_name")
    if (kind == "guest") return loginAnswer(newLogin(createUser(randomDigits(12), null, sso = false, guest = true), deviceId, displayName))
    val localpart = body.str("username")?.lowercase()
    localpart?.let { checkUsername(it) }
    val session = uia(body, registrationFlows(), null)
    localpart?.let { checkUsername(it) }
    val user = createUser(localpart ?: randomDigits(12), body.str("password"), sso = false, guest = false)
    user.threepids += session.threepids
    if (body.bool("inhibit_login") == true) return jo("user_id" to user.id, "home_server" to serverName)
    return loginAnswer(newLogin(user, deviceId, displayName))
}

private fun ServerState.login(body: JsonObject): JsonObject {
    val user = when (body.str("type")) {
        "m.login.password" -> findUser(body)?.takeIf { it.password != null && it.password == body.str("password") }
            ?: throw forbidden("Invalid username or password")
        "m.login.token" -> {
            val (userId, expiry) = body.str("token")?.let { loginTokens.remove(it) } ?: throw forbidden("Invalid login token")
            if (expiry < now()) throw forbidden("The login token has expired")
            user(userId)
        }
        else -> throw MatrixError(400, "M_UNKNOWN", "Unknown login type ${body.str("type")}")
    }
    return loginAnswer(newLogin(user, body.str("device_id"), body.str("initial_device_display_name")))
}

private fun ServerState.requestToken(body: JsonObject, medium: String): JsonObject {
    val secret = body.str("client_secret") ?: throw missingParam("Missing client_secret")
    val address = if (medium == "email") {
        body.str("email") ?: throw missingParam("Missing email")
    } else {
        (body.str("country").orEmpty() + (body.str("phone_number") ?: throw missingParam("Missing phone_number"))).filter { it.isDigit() }
    }
    val validation = validations.values.firstOrNull { it.clientSecret == secret && it.address == address && it.medium == medium }
        ?: Validation(randomString(16), secret, medium, address, randomDigits(6)).also { validations[it.sid] = it }
    val submitUrl = "$baseUrl$C3/register/$medium/submitToken"
    // In this stub the token is only printed to standard output; a real homeserver delivers it by
    // email or SMS to the address.
    println(
        "Matrix homeserver stand-in: $medium validation token for $address is ${validation.token} (sid ${validation.sid}; " +
            "$submitUrl?sid=${validation.sid}&client_secret=${secret.encodeURLParameter()}&token=${validation.token})",
    )
    return jo("sid" to validation.sid, "submit_url" to submitUrl)
}

private fun ServerState.submitToken(body: JsonObject): JsonObject {
    val validation = body.str("sid")?.let { validations[it] }
    val ok = validation != null && validation.clientSecret == body.str("client_secret") && validation.token == body.str("token")
    if (ok) validation!!.validated = true
    return jo("success" to ok)
}

private fun esc(text: String): String =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

private fun page(title: String, body: String): HtmlOut = HtmlOut(
    "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>${esc(title)}</title></head><body><h1>${esc(title)}</h1>$body</body></html>",
)

private fun ssoPage(redirectUrl: String): HtmlOut = page(
    IDP_NAME,
    "<form method=\"post\" action=\"$C3/login/sso/standin\">" +
        "<input type=\"hidden\" name=\"redirectUrl\" value=\"${esc(redirectUrl)}\">" +
        "<label>Username <input type=\"text\" name=\"username\" id=\"username\"></label>" +
        "<button type=\"submit\" id=\"submit\">Sign in</button></form>",
)

private fun ServerState.ssoLogin(body: JsonObject): RedirectOut {
    val redirectUrl = body.str("redirectUrl") ?: throw missingParam("Missing redirectUrl")
    val localpart = body.str("username")?.trim()?.lowercase()?.removePrefix("@")?.substringBefore(':')
        ?.takeIf { localpartPattern.matches(it) } ?: throw MatrixError(400, "M_INVALID_USERNAME", "Invalid username")
    // In this stub any well-formed username signs in without a password, and an unknown one
    // becomes a new SSO user. With a real identity provider, the user is authenticated before a
    // login token is issued.
    val user = users[fullUserId(localpart)] ?: createUser(localpart, null, sso = true, guest = false)
    val token = randomString(32)
    loginTokens[token] = user.id to now() + 120_000
    val separator = if ('?' in redirectUrl) '&' else '?'
    return RedirectOut("$redirectUrl${separator}loginToken=$token")
}

/** The fields a fallback page asks for, per stage. */
private fun fallbackFields(stage: String): List<String> = when (stage) {
    "m.login.registration_token" -> listOf("token")
    "m.login.password" -> listOf("user", "password")
    "m.login.email.identity", "m.login.msisdn" -> listOf("sid", "client_secret")
    else -> emptyList()
}

private fun fallbackForm(stage: String, session: String, error: String?): HtmlOut = page(
    "Authentication: $stage",
    (error?.let { "<p id=\"error\">${esc(it)}</p>" } ?: "") +
        "<form method=\"post\" action=\"$C3/auth/${stage.encodeURLParameter()}/fallback/web\">" +
        "<input type=\"hidden\" name=\"session\" value=\"${esc(session)}\">" +
        fallbackFields(stage).joinToString("") {
            val type = if (it == "password") "password" else "text"
            "<label>$it <input type=\"$type\" name=\"$it\" id=\"$it\"></label>"
        } +
        "<button type=\"submit\" id=\"submit\">${if (stage == "m.login.sso") "Confirm" else "Submit"}</button></form>",
)

private fun ServerState.fallbackSubmit(stage: String, form: JsonObject): HtmlOut {
    val session = form.str("session")?.let { uiaSessions[it] } ?: return page("Unknown session", "")
    if (session.flows.none { stage in it }) return page("Stage $stage is not offered", "")
    // In this stub the SSO stage passes on a bare form post, whereas a real homeserver confirms it
    // through the identity provider.
    if (stage == "m.login.sso") {
        session.completed += stage
    } else {
        val auth = when (stage) {
            "m.login.password" -> jo("identifier" to jo("type" to "m.id.user", "user" to form.str("user")), "password" to form.str("password"))
            "m.login.email.identity", "m.login.msisdn" ->
                jo("threepid_creds" to jo("sid" to form.str("sid"), "client_secret" to form.str("client_secret")))
            else -> form
        }
        checkStage(session, stage, auth)?.let { return fallbackForm(stage, session.id, it.second) }
    }
    return page(
        "Authentication done",
        "<script>if (window.onAuthDone) { window.onAuthDone(); } " +
            "else if (window.opener && window.opener.postMessage) { window.opener.postMessage(\"authDone\", \"*\"); }</script>" +
            "<p>You may close this page.</p>",
    )
}

private fun deviceJson(device: Device): JsonObject =
    jo("device_id" to device.id, "display_name" to device.displayName, "last_seen_ip" to "127.0.0.1", "last_seen_ts" to device.lastSeen)

/** Sets display name and/or avatar and sends updated member events to the joined rooms. */
private fun ServerState.setProfile(user: User, displayName: String?, avatarUrl: String?, clearAvatar: Boolean = false) {
    if (displayName != null) user.displayName = displayName
    if (avatarUrl != null || clearAvatar) user.avatarUrl = avatarUrl
    for (room in rooms.values.toList()) {
        val member = room.stateEvent("m.room.member", user.id)?.takeIf { it.content.str("membership") == "join" } ?: continue
        emit(room, user.id, "m.room.member", member.content.with("displayname" to user.displayName, "avatar_url" to user.avatarUrl), user.id)
    }
}

internal fun Route.accountRoutes(s: ServerState) {
    api(s, Get, "$C3/login", Access.NONE) {
        jo(
            "flows" to listOf(
                jo("type" to "m.login.password"),
                jo("type" to "m.login.token"),
                jo("type" to "m.login.sso", "identity_providers" to listOf(jo("id" to IDP_ID, "name" to IDP_NAME))),
            ),
        )
    }
    api(s, Post, "$C3/login", Access.NONE) { s.login(body) }
    api(s, Get, "$C3/login/sso/redirect", Access.NONE) { ssoPage(query("redirectUrl") ?: throw missingParam("Missing redirectUrl")) }
    api(s, Get, "$C3/login/sso/redirect/{idpId}", Access.NONE) {
        if (path("idpId") != IDP_ID) throw notFound("Unknown identity provider ${path("idpId")}")
        ssoPage(query("redirectUrl") ?: throw missingParam("Missing redirectUrl"))
    }
    api(s, Post, "$C3/login/sso/standin", Access.NONE) { s.ssoLogin(body) }
    api(s, Get, "$C3/auth/{stage}/fallback/web", Access.NONE) {
        val session = query("session")?.takeIf { it in s.uiaSessions } ?: return@api page("Unknown session", "")
        fallbackForm(path("stage"), session, null)
    }
    api(s, Post, "$C3/auth/{stage}/fallback/web", Access.NONE) { s.fallbackSubmit(path("stage"), body) }
    api(s, Post, "$C3/register", Access.NONE) { s.register(body, query("kind") ?: "user") }
    api(s, Get, "$C3/register/available", Access.NONE) {
        s.checkUsername(query("username")?.lowercase() ?: throw missingParam("Missing username"))
        jo("available" to true)
    }
    api(s, Get, "$C1/register/m.login.registration_token/validity", Access.NONE) {
        jo("valid" to (query("token") in s.registrationTokens))
    }
    for (medium in listOf("email", "msisdn")) {
        api(s, Post, "$C3/register/$medium/requestToken", Access.NONE) { s.requestToken(body, medium) }
        api(s, Post, "$C3/register/$medium/submitToken", Access.NONE) { s.submitToken(body) }
        api(s, Get, "$C3/register/$medium/submitToken", Access.NONE) {
            s.submitToken(jo("sid" to query("sid"), "client_secret" to query("client_secret"), "token" to query("token")))
        }
    }
    api(s, Post, "$C3/logout") {
        s.deleteDevice(me, self.device.id)
        emptyJson
    }
    api(s, Post, "$C3/logout/all") {
        me.devices.keys.toList().forEach { s.deleteDevice(me, it) }
        emptyJson
    }
    api(s, Get, "$C3/account/whoami") { jo("user_id" to me.id, "device_id" to self.device.id, "is_guest" to me.guest) }
    api(s, Get, "$C3/devices") { jo("devices" to me.devices.values.map { deviceJson(it) }) }
    api(s, Get, "$C3/devices/{deviceId}") { deviceJson(me.devices[path("deviceId")] ?: throw notFound("Unknown device")) }
    api(s, Put, "$C3/devices/{deviceId}") {
        val device = me.devices[path("deviceId")] ?: throw notFound("Unknown device")
        body.str("display_name")?.let { device.displayName = it }
        s.deviceChanges += s.next() to me.id
        emptyJson
    }
    api(s, Delete, "$C3/devices/{deviceId}") {
        if (path("deviceId") !in me.devices) throw notFound("Unknown device")
        s.uia(body, userFlows(me), me)
        s.deleteDevice(me, path("deviceId"))
        emptyJson
    }
    api(s, Post, "$C3/delete_devices") {
        val ids = body.arr("devices")?.strings() ?: throw missingParam("Missing devices")
        s.uia(body, userFlows(me), me)
        ids.forEach { s.deleteDevice(me, it) }
        emptyJson
    }
    api(s, Get, "$C3/profile/{userId}", Access.OPTIONAL) {
        val user = s.user(path("userId"))
        jo("displayname" to user.displayName, "avatar_url" to user.avatarUrl)
    }
    api(s, Get, "$C3/profile/{userId}/displayname", Access.OPTIONAL) { jo("displayname" to s.user(path("userId")).displayName) }
    api(s, Get, "$C3/profile/{userId}/avatar_url", Access.OPTIONAL) { jo("avatar_url" to s.user(path("userId")).avatarUrl) }
    api(s, Put, "$C3/profile/{userId}/displayname") {
        s.setProfile(ownUser(), body.str("displayname") ?: "", null)
        emptyJson
    }
    api(s, Put, "$C3/profile/{userId}/avatar_url") {
        val url = body.str("avatar_url")?.takeIf { it.isNotEmpty() }
        s.setProfile(ownUser(), null, url, clearAvatar = url == null)
        emptyJson
    }
    api(s, Post, "$C3/user_directory/search") {
        val term = body.str("search_term") ?: throw missingParam("Missing search_term")
        val limit = body.long("limit")?.toInt() ?: 10
        val inPublicRooms = s.rooms.values.filter { it.joinRule == "public" || it.published }.flatMap { it.members("join") }
        val found = (s.peers(me) + inPublicRooms).mapNotNull { s.users[it] }.distinct().filter {
            it.id.contains(term, ignoreCase = true) || it.displayName?.contains(term, ignoreCase = true) == true
        }.sortedBy { it.id }
        jo(
            "limited" to (found.size > limit),
            "results" to found.take(limit).map { jo("user_id" to it.id, "display_name" to it.displayName, "avatar_url" to it.avatarUrl) },
        )
    }
    api(s, Get, "$C3/presence/{userId}/status") { s.presenceContent(s.user(path("userId"))) }
    api(s, Put, "$C3/presence/{userId}/status") {
        val user = ownUser()
        user.presence = body.str("presence") ?: throw missingParam("Missing presence")
        user.statusMsg = body.str("status_msg")
        user.lastActive = now()
        user.presencePos = s.next()
        emptyJson
    }
    api(s, Get, "$C3/user/{userId}/account_data/{type}") {
        ownUser().accountData[path("type")]?.content ?: throw notFound("No account data of type ${path("type")}")
    }
    api(s, Put, "$C3/user/{userId}/account_data/{type}") {
        if (path("type") == "m.push_rules") throw MatrixError(405, "M_BAD_JSON", "Change push rules through /pushrules")
        ownUser().accountData[path("type")] = Stamped(body, s.next())
        emptyJson
    }
}
