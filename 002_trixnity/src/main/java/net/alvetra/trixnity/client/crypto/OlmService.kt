/*
 * Keeps this device's Olm account and its pairwise Olm sessions, both pickled in the store, and a
 * cache of checked device keys. start must run first, because it creates the account and sets
 * identityKey and signingKey, which signing, uploading and decryption read. Sync responses go
 * through processSync, which refreshes device lists, tops up one-time keys and turns Olm-encrypted
 * to-device events into ToDeviceEvents with the sender's keys. sendEncrypted goes the other way:
 * it claims one-time keys for devices without a session, encrypts per device and sends. The public
 * methods take the mutex; the private helpers, sign and markOutdated do not take it, and the
 * locked methods call them.
 */
package net.alvetra.trixnity.client.crypto

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import net.alvetra.trixnity.client.store.EntryRepository
import net.alvetra.trixnity.clientserverapi.client.MatrixClientServerApiClientImpl
import net.alvetra.trixnity.clientserverapi.model.sync.Sync
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.events.ClientEvent
import net.alvetra.trixnity.core.model.events.EventContent
import net.alvetra.trixnity.core.model.events.EventContentMappings
import net.alvetra.trixnity.core.model.events.m.room.EncryptedEventContent
import net.alvetra.trixnity.core.model.events.m.room.EncryptedEventContent.OlmEncryptedEventContent
import net.alvetra.trixnity.core.model.keys.CrossSigningKeys
import net.alvetra.trixnity.core.model.keys.DeviceKeys
import net.alvetra.trixnity.core.model.keys.KeyValue
import net.alvetra.trixnity.core.model.keys.SignedCurve25519Key
import net.alvetra.trixnity.crypto.olm.OlmAccount
import net.alvetra.trixnity.crypto.olm.OlmMessage
import net.alvetra.trixnity.crypto.olm.OlmSession
import net.alvetra.trixnity.crypto.olm.OlmUtility
import net.alvetra.trixnity.crypto.olm.StoredOlmSession

/** A to-device event as it came, or decrypted; then [senderKey] and [senderSigningKey] are the sending device's keys. */
data class ToDeviceEvent(val event: ClientEvent, val senderKey: String? = null, val senderSigningKey: String? = null)

/** A user's cross-signing keys as the server gave them; null where the user has none. */
@Serializable
data class UserCrossSigningKeys(
    val master: CrossSigningKeys? = null,
    val selfSigning: CrossSigningKeys? = null,
    val userSigning: CrossSigningKeys? = null,
)

/**
 * This device's Olm account and its Olm sessions with other devices: uploads the device's identity and
 * one-time keys, keeps the checked device keys of other users (asked again when the sync names them as
 * changed) and encrypts and decrypts to-device events. The account and the sessions live pickled in the store.
 */
class OlmService(
    private val ownUserId: UserId,
    private val ownDeviceId: String,
    private val api: MatrixClientServerApiClientImpl,
    private val entries: EntryRepository,
    private val json: Json,
) {
    /**
     * Held by start, processSync, getDeviceKeys, sendEncrypted and getCrossSigningKeys. A
     * coroutine Mutex is not reentrant, so code already holding it must call the private helpers,
     * not these methods.
     */
    private val mutex = Mutex()
    /**
     * In-memory copy of the stored DEVICE_KEYS entries, filled lazily by knownDevices and replaced
     * by deviceKeys.
     */
    private val devices = mutableMapOf<UserId, Map<String, DeviceKeys>>()
    /**
     * Key for pickling and unpickling the account and every session, built from the user id and
     * device id, so the same user and device always read back the same entries.
     */
    internal val pickleKey = "${ownUserId.full}|$ownDeviceId".encodeToByteArray()

    /** This device's Curve25519 identity key. */
    lateinit var identityKey: String
        private set

    /** This device's Ed25519 signing key. */
    lateinit var signingKey: String
        private set

    /** Loads or creates the account and uploads its keys unless that was done; a failed upload is retried on sync. */
    suspend fun start() = mutex.withLock {
        // An account is created only when none is stored; it is saved at once so withAccount below
        // can unpickle it.
        if (entries.get(OLM, ACCOUNT) == null) OlmAccount.create().use { saveAccount(it) }
        // save = false because only the public identity keys are read.
        withAccount(save = false) { account ->
            identityKey = account.identityKeys.getValue("curve25519")
            signingKey = account.identityKeys.getValue("ed25519")
        }
        // Upload failures are swallowed. The UPLOADED mark then stays unset, so the uploadKeys
        // call on the next sync carrying a key count tries again.
        runCatching { uploadKeys(null) }
        Unit
    }

    /**
     * Follows the sync's device list changes and one-time key count, and answers its to-device events with
     * the Olm-encrypted ones decrypted (those that do not decrypt are left out).
     */
    suspend fun processSync(response: Sync.Response): List<ToDeviceEvent> = mutex.withLock {
        // Only users whose devices are already known get marked; unknown users are fetched anyway
        // on first use.
        response.deviceLists?.changed.orEmpty().filter { knownDevices(it) != null }.forEach { markOutdated(it) }
        // Left users lose both the cached and the stored device keys.
        response.deviceLists?.left.orEmpty().forEach {
            devices.remove(it)
            entries.delete(DEVICE_KEYS, it.full)
        }
        // A count without a signed_curve25519 entry is taken as 0, which makes uploadKeys fill the
        // server up to half.
        response.oneTimeKeysCount?.let { runCatching { uploadKeys(it[SIGNED_CURVE25519] ?: 0) } }
        // Events that are not Olm-encrypted pass through unchanged. Encrypted ones that fail any
        // check in decrypt are dropped from the result.
        response.toDevice?.events.orEmpty().mapNotNull { event ->
            val content = event.content as? OlmEncryptedEventContent ?: return@mapNotNull ToDeviceEvent(event)
            runCatching { decrypt(checkNotNull(event.sender), content) }.getOrNull()
        }
    }

    /** The checked device keys of [users], from the store or, for users unknown or changed, from the server. */
    suspend fun getDeviceKeys(users: Set<UserId>): Map<UserId, Map<String, DeviceKeys>> = mutex.withLock {
        deviceKeys(users)
    }

    /**
     * Olm-encrypts an event with [content] for each of [targets] and sends them; devices without a session get
     * one from a claimed one-time key. Answers the devices it was sent to.
     */
    suspend fun sendEncrypted(content: EventContent, targets: List<DeviceKeys>): List<DeviceKeys> = mutex.withLock {
        // Sessions are stored under the peer's Curve25519 key, so a device counts as lacking a
        // session only when none exists for that key.
        val withoutSession = targets.filter { sessions(it.curve25519).isEmpty() }
        if (withoutSession.isNotEmpty()) {
            // One claim request for all such devices, each asking for one signed_curve25519 key.
            val claimed = api.keys.claimKeys(
                withoutSession.groupBy { it.userId }.mapValues { (_, d) -> d.associate { it.deviceId to SIGNED_CURVE25519 } }
            ).getOrThrow().oneTimeKeys
            withAccount(save = false) { account ->
                withoutSession.forEach { device ->
                    val key = claimed[device.userId]?.get(device.deviceId)?.values?.firstOrNull() ?: return@forEach
                    val signed = json.encodeToJsonElement(SignedCurve25519Key.serializer(), key).jsonObject
                    // A claimed key must carry a valid signature by that device's own Ed25519 key,
                    // or no session is made.
                    if (!verifySignature(signed, device.userId, "ed25519:${device.deviceId}", device.ed25519)) return@forEach
                    // true marks the session as started by this device.
                    OlmSession.createOutbound(account, device.curve25519, key.key).use { saveSession(device.curve25519, it, true) }
                }
            }
        }
        val type = EventContentMappings.typeOf(content)
        val sent = targets.mapNotNull { device ->
            val stored = sessions(device.curve25519).maxByOrNull { it.lastUsedAt } ?: return@mapNotNull null
            // The payload names sender, recipient and both Ed25519 keys; decrypt on the receiving
            // side checks exactly these fields.
            val payload = buildJsonObject {
                put("type", type)
                put("content", EventContentMappings.encode(json, content))
                put("sender", ownUserId.full)
                put("sender_device", ownDeviceId)
                put("recipient", device.userId.full)
                put("recipient_keys", buildJsonObject { put("ed25519", device.ed25519) })
                put("keys", buildJsonObject { put("ed25519", signingKey) })
            }
            // Encrypting advances the session, so it is pickled again at once. lastUsedAt becomes
            // now and createdAt is kept.
            val message = OlmSession.unpickle(pickleKey, stored.pickled).use { session ->
                session.encrypt(payload.toString()).also { saveSession(device.curve25519, session, stored.initiatedByThisDevice, stored) }
            }
            device to OlmEncryptedEventContent(
                mapOf(device.curve25519 to OlmEncryptedEventContent.Ciphertext(message.body, message.type)), identityKey,
            )
        }
        // A failed send throws out of the method, so no device is answered as reached.
        if (sent.isNotEmpty()) api.users.sendToDevice(
            ENCRYPTED, sent.groupBy { it.first.userId }.mapValues { (_, d) -> d.associate { it.first.deviceId to it.second } },
        ).getOrThrow()
        sent.map { it.first }
    }

    /** Signs [value] (without its `signatures` and `unsigned`) with this device's key: user → key id → signature. */
    internal suspend fun sign(value: JsonObject): Map<UserId, Map<String, String>> = withAccount(save = false) {
        // The signature covers the canonical JSON without signatures and unsigned, under the key
        // id ed25519:<device id>.
        mapOf(ownUserId to mapOf("ed25519:$ownDeviceId" to it.sign(canonicalJson(signable(value)))))
    }

    private suspend fun decrypt(sender: UserId, content: OlmEncryptedEventContent): ToDeviceEvent {
        // The ciphertext map is keyed by recipient identity key; a message without this device's
        // key fails here.
        val ciphertext = checkNotNull(content.ciphertext[identityKey]) { "not encrypted for this device" }
        val message = OlmMessage(ciphertext.type, ciphertext.body)
        val senderKey = content.senderKey
        var plaintext: String? = null
        // Sessions with the sender's key are tried newest first; the first that decrypts is
        // re-saved with a new lastUsedAt.
        for (stored in sessions(senderKey).sortedByDescending { it.lastUsedAt }) {
            plaintext = OlmSession.unpickle(pickleKey, stored.pickled).use { session ->
                if (message.type == 0 && !session.matchesInbound(senderKey, message.body)) return@use null
                runCatching { session.decrypt(message) }.getOrNull()
                    ?.also { saveSession(senderKey, session, stored.initiatedByThisDevice, stored) }
            }
            if (plaintext != null) break
        }
        // Only a pre-key message may start a new inbound session; any other message without a
        // working session fails.
        if (plaintext == null) {
            check(message.type == 0) { "no Olm session for this message" }
            // save = true because removeOneTimeKeys changes the account; the one-time key used by
            // the sender cannot be used again.
            plaintext = withAccount(save = true) { account ->
                OlmSession.createInbound(account, senderKey, message.body).use { session ->
                    account.removeOneTimeKeys(session)
                    session.decrypt(message).also { saveSession(senderKey, session, false) }
                }
            }
        }
        val payload = json.parseToJsonElement(plaintext).jsonObject
        // Walks nested keys: string("keys", "ed25519") reads payload.keys.ed25519, and it is null
        // if any level is missing or is not an object.
        fun string(vararg path: String) = path.fold<String, JsonElement?>(payload) { obj, key -> (obj as? JsonObject)?.get(key) }
            ?.jsonPrimitive?.content
        // The sender and recipient bound inside the encrypted payload must match the outer sender
        // and this account.
        check(string("sender") == sender.full && string("recipient") == ownUserId.full) { "wrong sender or recipient" }
        check(string("recipient_keys", "ed25519") == signingKey) { "not for this device's key" }
        val senderSigningKey = string("keys", "ed25519")
        // Looks up the sender's device by the Curve25519 key the message came from.
        suspend fun device() = deviceKeys(setOf(sender))[sender].orEmpty().values.find { it.curve25519 == senderKey }
        // A device not yet known, such as one added since the last fetch, gets its user marked
        // outdated, which forces one more fetch before giving up.
        val device = device() ?: markOutdated(sender).let { device() }
        // The Ed25519 key claimed in the payload must be the one in the checked device keys.
        check(device != null && device.ed25519 == senderSigningKey) { "unknown sending device" }
        val type = checkNotNull(string("type"))
        // The event carries only type, content and sender; the returned senderKey and
        // senderSigningKey tell the caller which device sent it.
        val event = ClientEvent(type, EventContentMappings.decode(json, type, payload["content"]!!.jsonObject), sender = sender)
        return ToDeviceEvent(event, senderKey, senderSigningKey)
    }

    /**
     * Users are asked from the server when they have no cached or stored keys, or when they carry
     * an outdated mark.
     */
    private suspend fun deviceKeys(users: Set<UserId>): Map<UserId, Map<String, DeviceKeys>> {
        val outdated = entries.getAll(OUTDATED).keys
        val ask = users.filter { knownDevices(it) == null || it.full in outdated }
        if (ask.isNotEmpty()) withContext(NonCancellable) { // a cancelled caller must not leave them unmarked and old
            // unmarked first, so that a change told while the keys are on their way marks them again
            ask.forEach { entries.delete(OUTDATED, it.full) }
            // On failure every asked user is marked again, so the next call retries, and the
            // exception reaches the caller.
            val response = api.keys.getKeys(ask.associateWith { setOf() }).onFailure { ask.forEach { markOutdated(it) } }.getOrThrow()
            val answer = response.deviceKeys.orEmpty()
            // Cross-signing keys are saved for every asked user, as an all-null record when the
            // server gave none.
            ask.forEach { user ->
                val crossSigning = UserCrossSigningKeys(
                    response.masterKeys?.get(user), response.selfSigningKeys?.get(user), response.userSigningKeys?.get(user),
                )
                entries.save(CROSS_SIGNING, user.full, value = json.encodeToString(UserCrossSigningKeys.serializer(), crossSigning))
                val known = knownDevices(user).orEmpty()
                // A device is kept only if it names this user and its own id, has a Curve25519
                // key, keeps the Ed25519 key already known for that id, and is signed by its own
                // Ed25519 key.
                val checked = answer[user].orEmpty().filter { (id, keys) ->
                    keys.userId == user && keys.deviceId == id && "curve25519:$id" in keys.keys &&
                        known[id]?.ed25519.let { it == null || it == keys.ed25519 } &&
                        verifySignature(json.encodeToJsonElement(DeviceKeys.serializer(), keys).jsonObject, user, "ed25519:$id", keys.ed25519)
                }
                // The new map replaces the old one, so devices the server no longer lists are
                // dropped.
                devices[user] = checked
                entries.save(DEVICE_KEYS, user.full, value = json.encodeToString(DEVICE_MAP, checked))
            }
        }
        // Users without any known devices answer an empty map, never null.
        return users.associateWith { knownDevices(it).orEmpty() }
    }

    /** The cross-signing keys of [user], as the server gave them. */
    suspend fun getCrossSigningKeys(user: UserId): UserCrossSigningKeys = mutex.withLock {
        deviceKeys(setOf(user))
        entries.get(CROSS_SIGNING, user.full)?.let { json.decodeFromString(UserCrossSigningKeys.serializer(), it) }
            ?: UserCrossSigningKeys()
    }

    /** Asks the server for [user]'s keys again when they are next needed. */
    internal suspend fun markOutdated(user: UserId) = entries.save(OUTDATED, user.full, value = "")

    /**
     * Cache first, then the store, copying a stored entry into the cache.
     */
    private suspend fun knownDevices(user: UserId): Map<String, DeviceKeys>? = devices[user]
        ?: entries.get(DEVICE_KEYS, user.full)?.let { json.decodeFromString(DEVICE_MAP, it) }?.also { devices[user] = it }

    /** Uploads the device keys unless done, and tops up the one-time keys when the server holds fewer than half. */
    private suspend fun uploadKeys(countOnServer: Long?) {
        // The device keys are uploaded only until the UPLOADED mark exists; after that only
        // one-time keys are uploaded.
        val uploaded = entries.get(OLM, UPLOADED) != null
        val deviceKeys = if (uploaded) null else DeviceKeys(
            ownUserId, ownDeviceId, setOf(EncryptedEventContent.OLM, EncryptedEventContent.MEGOLM),
            mapOf("curve25519:$ownDeviceId" to identityKey, "ed25519:$ownDeviceId" to signingKey),
        ).let { it.copy(signatures = sign(json.encodeToJsonElement(DeviceKeys.serializer(), it).jsonObject)) }
        // save = true so the generated keys are stored before the upload and survive a failed one.
        val oneTimeKeys = withAccount(save = true) { account ->
            val half = account.maxNumberOfOneTimeKeys / 2
            // Example: with a maximum of 100, half is 50; with 20 keys on the server and 5 still
            // held, 25 are generated. With no count, a first upload assumes 0 and fills to 50,
            // while later ones assume 50 and so generate none.
            val wanted = half - (countOnServer ?: if (uploaded) half else 0) - account.oneTimeKeys.size
            if (wanted > 0) account.generateOneTimeKeys(wanted)
            // Each key is signed over the canonical JSON {"key": key}, and its id gets the
            // signed_curve25519: prefix.
            account.oneTimeKeys.entries.associate { (id, key) ->
                val signature = account.sign(canonicalJson(buildJsonObject { put("key", key) }))
                "$SIGNED_CURVE25519:$id" to SignedCurve25519Key(key, signatures = mapOf(ownUserId to mapOf("ed25519:$ownDeviceId" to signature)))
            }
        }
        // Nothing to upload: the device keys are already up and no one-time keys are held.
        if (deviceKeys == null && oneTimeKeys.isEmpty()) return
        api.keys.setKeys(deviceKeys, oneTimeKeys.ifEmpty { null }).getOrThrow()
        // Keys are marked published only after the server accepted them; after a failure they stay
        // in the account and go with the next upload.
        withAccount(save = true) { it.markKeysAsPublished() }
        if (!uploaded) entries.save(OLM, UPLOADED, value = "")
    }

    /**
     * Each call unpickles a fresh account from the store, and changes persist only when save is
     * true. It fails when no account is stored, which is why start must run first.
     */
    private suspend fun <T> withAccount(save: Boolean, block: suspend (OlmAccount) -> T): T =
        OlmAccount.unpickle(pickleKey, checkNotNull(entries.get(OLM, ACCOUNT))).use { account ->
            block(account).also { if (save) saveAccount(account) }
        }

    private suspend fun saveAccount(account: OlmAccount) = entries.save(OLM, ACCOUNT, value = account.pickle(pickleKey))

    /**
     * Finds every session whose parent key is the given Curve25519 key.
     */
    private suspend fun sessions(senderKey: String): List<StoredOlmSession> =
        entries.getByParent(OLM_SESSION, senderKey).values.map { json.decodeFromString(StoredOlmSession.serializer(), it) }

    /**
     * createdAt is taken from stored when given, else now; lastUsedAt is always now, which is what
     * sendEncrypted and decrypt order by.
     */
    private suspend fun saveSession(key: String, session: OlmSession, initiated: Boolean, stored: StoredOlmSession? = null) {
        val now = Clock.System.now()
        val record = StoredOlmSession(
            KeyValue.Curve25519KeyValue(key), session.sessionId, now, stored?.createdAt ?: now, session.pickle(pickleKey), initiated,
        )
        // The entry id is key|sessionId, and its parent is the Curve25519 key that sessions looks
        // up.
        entries.save(OLM_SESSION, "$key|${record.sessionId}", key, json.encodeToString(StoredOlmSession.serializer(), record))
    }

    /**
     * getValue throws when the key is missing; devices kept by deviceKeys always have it.
     */
    private val DeviceKeys.curve25519 get() = keys.getValue("curve25519:$deviceId")
    /**
     * Nullable; verifySignature answers false for a null key.
     */
    private val DeviceKeys.ed25519 get() = keys["ed25519:$deviceId"]

    companion object {
        private const val OLM = "olm"
        private const val ACCOUNT = "account"
        private const val UPLOADED = "uploaded"
        private const val OLM_SESSION = "olmSession"
        private const val DEVICE_KEYS = "deviceKeys"
        private const val OUTDATED = "outdatedDeviceKeys"
        private const val CROSS_SIGNING = "crossSigningKeys"
        private const val SIGNED_CURVE25519 = "signed_curve25519"
        private const val ENCRYPTED = "m.room.encrypted"
        /**
         * Serializes one user's devices as a map from device id to device keys.
         */
        private val DEVICE_MAP = MapSerializer(String.serializer(), DeviceKeys.serializer())
    }
}

/**
 * signatures and unsigned are never part of the signed bytes, for signing and for checking alike.
 */
internal fun signable(value: JsonObject) = JsonObject(value - "signatures" - "unsigned")

/** Whether [signed] carries a valid signature of [user]'s key [keyId] with the public Ed25519 [key]. */
internal fun verifySignature(signed: JsonObject, user: UserId, keyId: String, key: String?): Boolean {
    // The signature sits at signatures, then the user id, then the key id; if any level is missing
    // the answer is false.
    val signature = (signed["signatures"] as? JsonObject)?.get(user.full)?.let { it as? JsonObject }
        ?.get(keyId)?.jsonPrimitive?.content ?: return false
    // The signature is checked over the same canonical form that sign and the uploads produce.
    return key != null && OlmUtility.verifyEd25519(key, canonicalJson(signable(signed)), signature)
}

/** The spec's canonical JSON: keys sorted, no white space. */
internal fun canonicalJson(element: JsonElement): String = when (element) {
    is JsonObject -> element.entries.sortedBy { it.key }
        .joinToString(",", "{", "}") { (key, value) -> JsonPrimitive(key).toString() + ":" + canonicalJson(value) }
    is JsonArray -> element.joinToString(",", "[", "]") { canonicalJson(it) }
    else -> element.toString()
}
