package net.alvetra.trixnity.client.verification

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import net.alvetra.trixnity.client.crypto.KeyBackupService
import net.alvetra.trixnity.client.crypto.OlmService
import net.alvetra.trixnity.client.crypto.ToDeviceEvent
import net.alvetra.trixnity.client.key.CrossSigningService
import net.alvetra.trixnity.clientserverapi.client.MatrixClientServerApiClientImpl
import net.alvetra.trixnity.clientserverapi.model.uia.UIA
import net.alvetra.trixnity.client.room.RoomService
import net.alvetra.trixnity.core.model.EventId
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.events.EventContentMappings
import net.alvetra.trixnity.core.model.events.UnknownEventContent
import net.alvetra.trixnity.client.verification.SelfVerificationMethod.AesHmacSha2RecoveryKey
import net.alvetra.trixnity.client.verification.SelfVerificationMethod.AesHmacSha2RecoveryKeyWithPbkdf2Passphrase
import net.alvetra.trixnity.client.verification.Verification.Companion.PREFIX
import net.alvetra.trixnity.client.verification.Verification.Companion.REQUEST
import net.alvetra.trixnity.client.verification.Verification.Companion.SAS
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.time.Duration.Companion.minutes

/**
 * Verification of this account's devices and other users: SAS verifications over to-device messages or in a room, and the
 * spec's secret storage (`m.secret_storage.v1.aes-hmac-sha2`), which keeps the cross-signing keys and the key
 * backup's key in the account data, encrypted with a key that the recovery key or a passphrase gives.
 */
class VerificationService internal constructor(
    internal val ownUserId: UserId,
    internal val ownDeviceId: String,
    private val api: MatrixClientServerApiClientImpl,
    private val olm: OlmService,
    private val crossSigning: CrossSigningService,
    private val keyBackup: KeyBackupService,
    private val room: RoomService,
    private val json: Json,
    private val scope: CoroutineScope,
) {
    private val _verifications = MutableStateFlow<List<Verification>>(listOf())

    /** The verifications since the client started, the newest last. */
    val verifications: StateFlow<List<Verification>> = _verifications.asStateFlow()
    private val _ownDeviceVerified = MutableStateFlow<Boolean?>(null)

    /** Whether the account's cross-signing keys verify this device; null while the account has none. */
    val ownDeviceVerified: StateFlow<Boolean?> = _ownDeviceVerified.asStateFlow()

    /** Requests a verification with [deviceIds] of [userId], by default all their devices but this one. */
    suspend fun request(userId: UserId = ownUserId, deviceIds: Set<String>? = null): Result<Verification> = runCatching {
        val devices = deviceIds ?: (olm.getDeviceKeys(setOf(userId))[userId].orEmpty().keys - ownDeviceId)
        require(devices.isNotEmpty()) { "no device to verify with" }
        val verification = Verification(UUID.randomUUID().toString(), userId, devices, true, this)
        send(userId, devices, REQUEST, buildJsonObject {
            put("from_device", ownDeviceId)
            putJsonArray("methods") { add(SAS) }
            put("timestamp", System.currentTimeMillis())
            put("transaction_id", verification.transactionId)
        })
        add(verification)
    }

    /** Requests a verification of [userId] with a message in the room [roomId]. */
    suspend fun requestInRoom(roomId: RoomId, userId: UserId): Result<Verification> = runCatching {
        val eventId = room.sendMessage(roomId, UnknownEventContent(buildJsonObject {
            put("msgtype", REQUEST)
            put("body", "${ownUserId.full} asks to verify your keys.")
            put("from_device", ownDeviceId)
            putJsonArray("methods") { add(SAS) }
            put("to", userId.full)
        }, "m.room.message")).getOrThrow()
        getRoomVerification(roomId, eventId).getOrThrow()
    }

    /**
     * The verification that the request [eventId], a message in the room [roomId], began. It follows the events of
     * the other side in the room's timeline that refer to the request.
     */
    suspend fun getRoomVerification(roomId: RoomId, eventId: EventId): Result<Verification> = runCatching {
        _verifications.value.find { it.transactionId == eventId.full && it.roomId == roomId }?.let { return@runCatching it }
        val request = room.getTimelineEvent(roomId, eventId).filterNotNull().first { it.content != null }
        val content = EventContentMappings.encode(json, checkNotNull(request.content?.getOrNull()) { "not decrypted" })
        require(content.string("msgtype") == REQUEST) { "not a verification request" }
        val ours = request.sender == ownUserId
        val verification = Verification(
            eventId.full, if (ours) UserId(content.string("to")!!) else request.sender,
            if (ours) setOf() else setOfNotNull(content.string("from_device")), ours, this, roomId,
        )
        add(verification, System.currentTimeMillis() - (request.event.originTimestamp ?: 0))
        val handled = mutableSetOf<EventId>()
        scope.launch {
            room.getTimeline(roomId).takeWhile { verification.state.value.let { it !is Verification.State.Done && it !is Verification.State.Cancelled } }
                .collect { events ->
                    events.filter { it.event.sender == verification.theirUserId }.forEach { event ->
                        // An encrypted event has its content once decrypted; it is handled from then on.
                        val eventContent = event.content?.getOrNull()?.takeIf { handled.add(event.eventId) } ?: return@forEach
                        val related = EventContentMappings.encode(json, eventContent)
                        if ((related["m.relates_to"] as? JsonObject)?.string("event_id") == eventId.full) {
                            verification.handle(EventContentMappings.typeOf(eventContent), related)
                        }
                    }
                }
        }
        verification
    }

    /** Hands the sync's verification events to their verifications; a request starts a new one. */
    internal suspend fun process(events: List<ToDeviceEvent>) = events.map { it.event }.filter { it.type.startsWith(PREFIX) }.forEach { event ->
        val content = (event.content as? UnknownEventContent)?.raw ?: return@forEach
        val sender = event.sender ?: return@forEach
        val transactionId = content.string("transaction_id") ?: return@forEach
        val verification = _verifications.value.find { it.transactionId == transactionId && it.theirUserId == sender }
        if (event.type != REQUEST) {
            verification?.handle(event.type, content)
            return@forEach
        }
        val from = content.string("from_device") ?: return@forEach
        val age = System.currentTimeMillis() - (content["timestamp"]?.jsonPrimitive?.longOrNull ?: 0)
        if (verification == null && from != ownDeviceId && age in -5.minutes.inWholeMilliseconds..10.minutes.inWholeMilliseconds) {
            add(Verification(transactionId, sender, setOf(from), false, this))
        }
    }

    /** Keeps [verification], which times out ten minutes after its request, sent [age] milliseconds ago. */
    private fun add(verification: Verification, age: Long = 0): Verification {
        _verifications.update { it + verification }
        if (age > 10.minutes.inWholeMilliseconds) verification.expire()
        else scope.launch {
            delay(10.minutes.inWholeMilliseconds - age)
            verification.cancel("m.timeout", "timed out")
        }
        return verification
    }

    internal suspend fun send(userId: UserId, devices: Set<String>, type: String, content: JsonObject) =
        api.users.sendToDevice(type, mapOf(userId to devices.associateWith { UnknownEventContent(content, type) })).getOrThrow()

    internal suspend fun sendInRoom(roomId: RoomId, type: String, content: JsonObject) =
        room.sendMessage(roomId, UnknownEventContent(content, type)).getOrThrow()

    /** This device's key and the account's master key, by key id. */
    internal suspend fun ownKeys(): Map<String, String> = keysOf(ownUserId, ownDeviceId)

    /** The Ed25519 keys of [user]'s device [deviceId] and master key, by key id. */
    internal suspend fun keysOf(user: UserId, deviceId: String): Map<String, String> =
        olm.getDeviceKeys(setOf(user))[user]?.get(deviceId)?.keys.orEmpty().filterKeys { it == "ed25519:$deviceId" } +
            olm.getCrossSigningKeys(user).master?.keys.orEmpty()

    /** Trusts the keys of [user] with [keyIds] that a verification with their device [deviceId] confirmed. */
    internal suspend fun trust(user: UserId, deviceId: String, keyIds: Set<String>) {
        val master = olm.getCrossSigningKeys(user).master?.keys?.keys?.firstOrNull()
        if (user == ownUserId) {
            if ("ed25519:$deviceId" in keyIds) crossSigning.signOwnDevice(deviceId)
            if (master != null && master in keyIds) runCatching { crossSigning.trustOwnMaster() }
        } else if (master != null && master in keyIds) crossSigning.verifyUser(user)
        runCatching { updateOwnTrust() }
    }

    internal suspend fun updateOwnTrust() {
        _ownDeviceVerified.value =
            if (olm.getCrossSigningKeys(ownUserId).master == null) null else crossSigning.isDeviceVerified(ownUserId, ownDeviceId)
    }

    /** The ways this device can verify itself: another of the account's cross-signed devices, the recovery key, the passphrase. */
    suspend fun getSelfVerificationMethods(): List<SelfVerificationMethod> {
        val keyId = accountData(DEFAULT_KEY)?.string("key")
        val key = keyId?.let { accountData(KEY_PREFIX + it) }?.takeIf { it.string("algorithm") == ALGORITHM }
        val devices = olm.getDeviceKeys(setOf(ownUserId))[ownUserId].orEmpty().keys
            .filter { it != ownDeviceId && crossSigning.isDeviceVerified(ownUserId, it, trustedMaster = false) }.toSet()
        return listOfNotNull(
            devices.takeIf { it.isNotEmpty() }?.let { SelfVerificationMethod.CrossSignedDeviceVerification(it) },
            key?.let { AesHmacSha2RecoveryKey(keyId) },
            key?.get("passphrase")?.let { AesHmacSha2RecoveryKeyWithPbkdf2Passphrase(keyId) },
        )
    }

    /**
     * Opens the secret storage with [secret], the recovery key or the passphrase of [method]: takes the cross-signing
     * keys, which verifies this device, and restores the key backup.
     */
    suspend fun unlock(method: SelfVerificationMethod, secret: String): Result<Unit> = runCatching {
        val keyId = when (method) {
            is AesHmacSha2RecoveryKey -> method.keyId
            is AesHmacSha2RecoveryKeyWithPbkdf2Passphrase -> method.keyId
            else -> error("not a secret storage method")
        }
        val info = checkNotNull(accountData(KEY_PREFIX + keyId)) { "no secret storage key" }
        val key = withContext(Dispatchers.Default) {
            if (method is AesHmacSha2RecoveryKey) KeyBackupService.decodeRecoveryKey(secret)
            else info.getValue("passphrase").jsonObject
                .let { passphraseKey(secret, it.string("salt")!!, it.getValue("iterations").jsonPrimitive.int) }
        }
        require(keyCheck(key, info.bytes("iv")).bytes("mac").contentEquals(info.bytes("mac"))) {
            "wrong recovery key or passphrase"
        }
        suspend fun secret(name: String) = accountData(name)?.get("encrypted")?.jsonObject?.get(keyId)?.jsonObject
            ?.let { base64.decode(decrypt(key, name, it)) }
        crossSigning.importSeeds(CROSS_SIGNING.map { checkNotNull(secret(it)) { "$it is not in the secret storage" } })
        secret(BACKUP)?.let { keyBackup.restore(KeyBackupService.encodeRecoveryKey(it)) }
        updateOwnTrust()
    }

    /**
     * Gives the account new keys: cross-signing keys (the server may ask for authentication through [authenticate]),
     * a key backup version, and a secret storage key, made from [passphrase] if given, that keeps their secrets.
     * Answers the recovery key.
     */
    suspend fun bootstrap(
        passphrase: String? = null,
        authenticate: suspend (UIA.Step<Unit>) -> Result<UIA<Unit>> = { error("the server asks for authentication") },
    ): Result<String> = runCatching {
        val seeds = crossSigning.bootstrap(authenticate).getOrThrow()
        val backupKey = KeyBackupService.decodeRecoveryKey(keyBackup.create().getOrThrow())
        val salt = UUID.randomUUID().toString()
        val key = withContext(Dispatchers.Default) { passphrase?.let { passphraseKey(it, salt, ITERATIONS) } } ?: random(32)
        val keyId = UUID.randomUUID().toString()
        setAccountData(KEY_PREFIX + keyId, JsonObject(keyCheck(key, randomIv()) + buildJsonObject {
            put("algorithm", ALGORITHM)
            if (passphrase != null) putJsonObject("passphrase") {
                put("algorithm", "m.pbkdf2")
                put("salt", salt)
                put("iterations", ITERATIONS)
            }
        }))
        (CROSS_SIGNING.zip(seeds) + (BACKUP to backupKey)).forEach { (name, secret) ->
            setAccountData(name, buildJsonObject {
                val plaintext = Base64.getEncoder().withoutPadding().encodeToString(secret).encodeToByteArray()
                putJsonObject("encrypted") { put(keyId, encrypt(key, name, plaintext, randomIv())) }
            })
        }
        setAccountData(DEFAULT_KEY, buildJsonObject { put("key", keyId) })
        updateOwnTrust()
        KeyBackupService.encodeRecoveryKey(key)
    }

    private suspend fun accountData(type: String): JsonObject? =
        (api.users.getAccountData(type, ownUserId).getOrNull() as? UnknownEventContent)?.raw

    private suspend fun setAccountData(type: String, content: JsonObject) =
        api.users.setAccountData(UnknownEventContent(content, type), ownUserId).getOrThrow()

    private companion object {
        const val ALGORITHM = "m.secret_storage.v1.aes-hmac-sha2"
        const val DEFAULT_KEY = "m.secret_storage.default_key"
        const val KEY_PREFIX = "m.secret_storage.key."
        val CROSS_SIGNING = listOf("m.cross_signing.master", "m.cross_signing.self_signing", "m.cross_signing.user_signing")
        const val BACKUP = "m.megolm_backup.v1"
        const val ITERATIONS = 500_000
        val base64: Base64.Decoder = Base64.getDecoder()

        fun JsonObject.bytes(key: String): ByteArray = base64.decode(string(key) ?: error("no $key"))

        fun random(size: Int) = ByteArray(size).also { SecureRandom().nextBytes(it) }

        /** A random AES-CTR counter block with bit 63 cleared, as the spec asks. */
        fun randomIv() = random(16).also { it[8] = (it[8].toInt() and 0x7f).toByte() }

        fun passphraseKey(passphrase: String, salt: String, iterations: Int): ByteArray = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512")
            .generateSecret(PBEKeySpec(passphrase.toCharArray(), salt.encodeToByteArray(), iterations, 256)).encoded

        fun hmac(key: ByteArray, data: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

        /** HKDF-SHA256 of [key] with a zero salt and the secret's [name]: the AES key and the MAC key. */
        fun keys(key: ByteArray, name: String): Pair<ByteArray, ByteArray> {
            val prk = hmac(ByteArray(32), key)
            val aes = hmac(prk, name.encodeToByteArray() + 1.toByte())
            return aes to hmac(prk, aes + name.encodeToByteArray() + 2.toByte())
        }

        fun cipher(mode: Int, key: ByteArray, iv: ByteArray) =
            Cipher.getInstance("AES/CTR/NoPadding").apply { init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }

        /** [plaintext] encrypted for the secret [name]: `iv`, `ciphertext` and `mac`, base64. */
        fun encrypt(key: ByteArray, name: String, plaintext: ByteArray, iv: ByteArray): JsonObject {
            val (aes, mac) = keys(key, name)
            val ciphertext = cipher(Cipher.ENCRYPT_MODE, aes, iv).doFinal(plaintext)
            val encoder = Base64.getEncoder()
            return buildJsonObject {
                put("iv", encoder.encodeToString(iv))
                put("ciphertext", encoder.encodeToString(ciphertext))
                put("mac", encoder.encodeToString(hmac(mac, ciphertext)))
            }
        }

        fun decrypt(key: ByteArray, name: String, encrypted: JsonObject): String {
            val (aes, mac) = keys(key, name)
            val ciphertext = encrypted.bytes("ciphertext")
            require(hmac(mac, ciphertext).contentEquals(encrypted.bytes("mac"))) { "wrong key" }
            return cipher(Cipher.DECRYPT_MODE, aes, encrypted.bytes("iv")).doFinal(ciphertext).decodeToString()
        }

        /** The `iv` and `mac` by which a key is recognised: 32 zero bytes encrypted with an empty name. */
        fun keyCheck(key: ByteArray, iv: ByteArray): JsonObject = JsonObject(encrypt(key, "", ByteArray(32), iv) - "ciphertext")
    }
}
