/*
 * Keeps a room-key backup in step with the server through three entry points. create makes a key
 * pair and a new version, restore checks a recovery key against the current version, and upload is
 * called by the client after each sync. create and restore store the version and private key in
 * one entry before anything else, and upload does nothing until that entry exists. Each inbound
 * session remembers the version it went to, which is how upload finds what is still pending. The
 * companion converts between the 32-byte private key and the spaced recovery-key text.
 */
package net.alvetra.trixnity.client.crypto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import net.alvetra.trixnity.client.store.EntryRepository
import net.alvetra.trixnity.clientserverapi.client.MatrixClientServerApiClientImpl
import net.alvetra.trixnity.clientserverapi.model.keys.SetRoomKeyBackupVersion
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.events.m.room.EncryptedEventContent
import net.alvetra.trixnity.core.model.keys.EncryptedRoomKeyBackupSessionData
import net.alvetra.trixnity.core.model.keys.RoomKeyBackup
import net.alvetra.trixnity.core.model.keys.RoomKeyBackupData
import net.alvetra.trixnity.core.model.keys.RoomsKeyBackup
import net.alvetra.trixnity.crypto.olm.OlmInboundGroupSession
import net.alvetra.trixnity.crypto.olm.PkDecryption
import net.alvetra.trixnity.crypto.olm.PkEncryption
import net.alvetra.trixnity.crypto.olm.PkMessage
import java.math.BigInteger
import java.security.SecureRandom
import java.util.Base64

/**
 * The server-side key backup (`m.megolm_backup.v1.curve25519-aes-sha2`): creates a backup version and
 * answers its recovery key, uploads the room keys it does not hold yet after each sync once this device
 * has the backup's private key, and restores a backup's keys with its recovery key. [onKeys] is told of
 * each restored session, so that waiting events are decrypted.
 */
class KeyBackupService(
    private val api: MatrixClientServerApiClientImpl,
    private val olm: OlmService,
    private val megolm: MegolmService,
    private val entries: EntryRepository,
    private val json: Json,
    private val onKeys: suspend (RoomId, String) -> Unit,
) {
    /**
     * The stored entry keeps the version and the private key in Base64; upload derives the public
     * key from it again.
     */
    @Serializable
    private data class BackupKey(val version: String, val privateKey: String)

    /** Creates a new backup version, backs up all room keys to it and answers its recovery key. */
    suspend fun create(): Result<String> = runCatching {
        /**
         * The 32 random bytes form the Curve25519 private key, of which the server only ever gets
         * the public key.
         */
        val privateKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val authData = buildJsonObject { put("public_key", PkDecryption(privateKey).use { it.publicKey }) }
        /**
         * olm.sign answers signatures per user. They become the nested JSON object user id → key
         * id → signature, placed beside public_key in auth_data.
         */
        val signatures = olm.sign(authData).entries.associate { (user, keys) ->
            user.full to JsonObject(keys.mapValues { JsonPrimitive(it.value) })
        }
        val version = api.keys.setRoomKeysVersion(
            SetRoomKeyBackupVersion.Request(ALGORITHM, JsonObject(authData + ("signatures" to JsonObject(signatures)))),
        ).getOrThrow()
        /**
         * Saved before upload, so upload finds the key and sends every session, none of which
         * carries this new version yet.
         */
        save(version, privateKey)
        upload()
        encodeRecoveryKey(privateKey)
    }

    /** Restores the keys of the current backup version with its [recoveryKey] and backs up to it from now on; answers how many keys were new. */
    suspend fun restore(recoveryKey: String): Result<Int> = runCatching {
        // Text that is not a recovery key throws IllegalArgumentException before any request is
        // made.
        val privateKey = decodeRecoveryKey(recoveryKey)
        val backup = api.keys.getRoomKeysVersion().getOrThrow()
        val restored = PkDecryption(privateKey).use { decryption ->
            check(backup.algorithm == ALGORITHM && backup.authData["public_key"]?.jsonPrimitive?.content == decryption.publicKey) {
                "the recovery key does not fit the backup"
            }
            // From here on, upload backs up to this version.
            save(backup.version, privateKey)
            // For each session the steps are decrypt, parse, check and import. Anything thrown
            // turns that session into null, and it is skipped, so one broken entry does not stop
            // the rest.
            api.keys.getRoomKeys(backup.version).getOrThrow().rooms.flatMap { (roomId, room) ->
                room.sessions.mapNotNull { (sessionId, data) ->
                    runCatching {
                        val encrypted = data.sessionData
                        val session = json.parseToJsonElement(
                            decryption.decrypt(PkMessage(encrypted.ciphertext, encrypted.mac, encrypted.ephemeral)),
                        ).jsonObject
                        fun string(key: String) = checkNotNull(session[key]?.jsonPrimitive?.content)
                        val signingKey = checkNotNull(session["sender_claimed_keys"]?.jsonObject?.get("ed25519")?.jsonPrimitive?.content)
                        OlmInboundGroupSession.import(string("session_key")).use {
                            // The id under which the backup filed the session must match the
                            // session itself.
                            check(it.sessionId == sessionId)
                            // Imported with the backup version, so upload does not send the
                            // session back.
                            megolm.importInbound(roomId, it, string("sender_key"), signingKey, backup.version)
                        }
                    }.getOrNull()
                }
            }
        }
        // The callbacks run after the decryption object is closed; each one lets events waiting
        // for that session be decrypted.
        restored.forEach { (roomId, sessionId) -> onKeys(roomId, sessionId) }
        restored.size
    }

    /** Uploads the room keys that the backup does not hold yet, if this device has the backup's key. */
    internal suspend fun upload() {
        // Without a stored key this device has no backup, so nothing is sent.
        val key = entries.get(BACKUP, KEY)?.let { json.decodeFromString(BackupKey.serializer(), it) } ?: return
        // Sessions stored under another or no version are pending, so after a new version or a
        // restore of another one, all of them are sent once.
        val pending = megolm.allInbound().filter { it.backupVersion != key.version }
        if (pending.isEmpty()) return
        val publicKey = PkDecryption(Base64.getDecoder().decode(key.privateKey)).use { it.publicKey }
        val rooms = PkEncryption(publicKey).use { encryption ->
            pending.groupBy { it.roomId }.mapValues { (_, sessions) ->
                RoomKeyBackup(sessions.associate { stored ->
                    val exported = OlmInboundGroupSession.unpickle(olm.pickleKey, stored.pickled).use { it.export(it.firstKnownIndex) }
                    val encrypted = encryption.encrypt(buildJsonObject {
                        put("algorithm", EncryptedEventContent.MEGOLM)
                        putJsonArray("forwarding_curve25519_key_chain") {}
                        put("sender_key", stored.senderKey)
                        putJsonObject("sender_claimed_keys") { put("ed25519", stored.senderSigningKey) }
                        put("session_key", exported)
                    }.toString())
                    stored.sessionId to RoomKeyBackupData(
                        stored.firstKnownIndex, 0, false,
                        EncryptedRoomKeyBackupSessionData(encrypted.ephemeral, encrypted.ciphertext, encrypted.mac),
                    )
                })
            }
        }
        // Sessions are marked only after the server accepted them. If the upload throws, the same
        // sessions are still pending at the next sync.
        api.keys.setRoomKeys(key.version, RoomsKeyBackup(rooms)).getOrThrow()
        megolm.markBackedUp(pending, key.version)
    }

    private suspend fun save(version: String, privateKey: ByteArray) = entries.save(
        BACKUP, KEY, value = json.encodeToString(BackupKey.serializer(), BackupKey(version, Base64.getEncoder().encodeToString(privateKey))),
    )

    companion object {
        const val ALGORITHM = "m.megolm_backup.v1.curve25519-aes-sha2"
        private const val BACKUP = "keyBackup"
        private const val KEY = "key"
        private const val BASE58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"
        private val PREFIX = byteArrayOf(0x8B.toByte(), 0x01)

        /** The spec's recovery key: prefix, key and parity byte in base58, in groups of four. */
        fun encodeRecoveryKey(privateKey: ByteArray): String {
            val bytes = PREFIX + privateKey
            // 34 bytes, the prefix and the key, plus one parity byte equal to their XOR, are read
            // as one unsigned number. Repeated division by 58 yields the digits least significant
            // first, which the reverse below puts in order before grouping by four.
            var number = BigInteger(1, bytes + bytes.fold(0) { parity, b -> parity xor b.toInt() }.toByte())
            val text = StringBuilder()
            while (number.signum() > 0) {
                val (quotient, remainder) = number.divideAndRemainder(BigInteger.valueOf(58))
                text.append(BASE58[remainder.toInt()])
                number = quotient
            }
            return text.reverse().chunked(4).joinToString(" ")
        }

        fun decodeRecoveryKey(recoveryKey: String): ByteArray {
            // Whitespace is dropped, so the grouped form and an unbroken run decode alike; any
            // other character outside the alphabet is rejected.
            val number = recoveryKey.filterNot { it.isWhitespace() }.fold(BigInteger.ZERO) { n, c ->
                val digit = BASE58.indexOf(c)
                require(digit >= 0) { "not a recovery key" }
                n * BigInteger.valueOf(58) + BigInteger.valueOf(digit.toLong())
            }
            // toByteArray can put a zero sign byte in front, so only the last 35 bytes are kept:
            // prefix, key and parity.
            val bytes = number.toByteArray().takeLast(PREFIX.size + 33).toByteArray()
            // The XOR of all 35 bytes is zero exactly when the last byte equals the XOR of the
            // first 34, as encodeRecoveryKey wrote it, and the first two bytes must be the prefix.
            require(bytes.size == PREFIX.size + 33 && bytes.fold(0) { parity, b -> parity xor b.toInt() } == 0 &&
                bytes.copyOfRange(0, 2).contentEquals(PREFIX)) { "not a recovery key" }
            // Bytes 2 to 33 are the 32-byte private key.
            return bytes.copyOfRange(2, 34)
        }
    }
}
