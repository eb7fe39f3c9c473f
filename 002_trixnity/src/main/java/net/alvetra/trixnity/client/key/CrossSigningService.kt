package net.alvetra.trixnity.client.key

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import net.alvetra.trixnity.client.crypto.OlmService
import net.alvetra.trixnity.client.crypto.canonicalJson
import net.alvetra.trixnity.client.crypto.signable
import net.alvetra.trixnity.client.crypto.verifySignature
import net.alvetra.trixnity.client.store.EntryRepository
import net.alvetra.trixnity.clientserverapi.client.MatrixClientServerApiClientImpl
import net.alvetra.trixnity.clientserverapi.model.uia.UIA
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.keys.CrossSigningKeys
import net.alvetra.trixnity.core.model.keys.DeviceKeys
import net.alvetra.trixnity.crypto.olm.PkSigning
import java.security.SecureRandom
import java.util.Base64

/**
 * Cross-signing: creates this account's master, self-signing and user-signing keys (their seeds stay in the
 * store), signs the master keys of verified users, and tells how far a user's keys are trusted.
 */
class CrossSigningService(
    private val ownUserId: UserId,
    private val ownDeviceId: String,
    private val api: MatrixClientServerApiClientImpl,
    private val olm: OlmService,
    private val entries: EntryRepository,
    private val json: Json,
) {
    @Serializable
    private data class Seeds(val master: String, val selfSigning: String, val userSigning: String)

    /**
     * Creates and uploads new cross-signing keys (answering a UIA step through [authenticate] if the server asks),
     * then takes them as [importSeeds] does; answers their seeds (master, self-signing, user-signing).
     */
    suspend fun bootstrap(
        authenticate: suspend (UIA.Step<Unit>) -> Result<UIA<Unit>> = { error("the server asks for authentication") },
    ): Result<List<ByteArray>> = runCatching {
        val seeds = List(3) { ByteArray(32).also { SecureRandom().nextBytes(it) } }
        val (master, selfSigning, userSigning) = seeds.map { PkSigning(it) }
        try {
            fun key(usage: String, key: PkSigning) = CrossSigningKeys(ownUserId, setOf(usage), mapOf("ed25519:${key.publicKey}" to key.publicKey))
            var uia = api.keys.setCrossSigningKeys(
                key("master", master),
                decode(signed(encode(key("self_signing", selfSigning)), master)),
                decode(signed(encode(key("user_signing", userSigning)), master)),
            ).getOrThrow()
            if (uia is UIA.Step) uia = authenticate(uia).getOrThrow()
            check(uia is UIA.Success) { "cross-signing keys not uploaded" }
        } finally {
            listOf(master, selfSigning, userSigning).forEach { it.close() }
        }
        importSeeds(seeds)
        seeds
    }

    /**
     * Keeps [seeds] (master, self-signing, user-signing) if they are those of the account's keys on the server,
     * signs this device with the self-signing key and the master key with this device, which trusts it so.
     */
    internal suspend fun importSeeds(seeds: List<ByteArray>) {
        olm.markOutdated(ownUserId)
        val keys = olm.getCrossSigningKeys(ownUserId)
        check(listOf(keys.master, keys.selfSigning, keys.userSigning).zip(seeds).all { (key, seed) ->
            key != null && PkSigning(seed).use { it.publicKey } == key.publicKey
        }) { "the keys are not the account's cross-signing keys" }
        val encoded = seeds.map { Base64.getEncoder().encodeToString(it) }
        entries.save(CROSS_SIGNING, SEEDS, value = json.encodeToString(Seeds.serializer(), Seeds(encoded[0], encoded[1], encoded[2])))
        signOwnDevice(ownDeviceId).getOrThrow()
        trustOwnMaster()
    }

    /** Signs the device [deviceId] of this account with the self-signing key, which this device must hold. */
    suspend fun signOwnDevice(deviceId: String): Result<Unit> = runCatching {
        val seed = seeds()?.get(1) ?: error("no cross-signing keys on this device")
        val device = olm.getDeviceKeys(setOf(ownUserId))[ownUserId]?.get(deviceId) ?: error("device keys not on the server")
        val signed = PkSigning(seed).use { signed(json.encodeToJsonElement(DeviceKeys.serializer(), device).jsonObject, it) }
        api.keys.addSignatures(mapOf(ownUserId to mapOf(deviceId to signed))).getOrThrow()
        olm.markOutdated(ownUserId)
    }

    /** Signs this account's master key with this device's key: this device trusts it from now on. */
    internal suspend fun trustOwnMaster() {
        val key = olm.getCrossSigningKeys(ownUserId).master ?: error("the account has no master key")
        val master = signable(encode(key))
        val signatures = olm.sign(master).mapKeys { it.key.full }.mapValues { (_, keys) ->
            JsonObject(keys.mapValues { JsonPrimitive(it.value) })
        }
        api.keys.addSignatures(mapOf(ownUserId to mapOf(key.publicKey to JsonObject(master + ("signatures" to JsonObject(signatures))))))
            .getOrThrow()
        olm.markOutdated(ownUserId)
    }

    /** Signs [user]'s master key with this account's user-signing key, once the user is verified. */
    suspend fun verifyUser(user: UserId): Result<Unit> = runCatching {
        val seed = seeds()?.get(2) ?: error("no cross-signing keys on this device")
        val master = olm.getCrossSigningKeys(user).master ?: error("the user has no master key")
        val signed = PkSigning(seed).use { signed(encode(master), it) }
        api.keys.addSignatures(mapOf(user to mapOf(master.publicKey to signed))).getOrThrow()
        olm.markOutdated(user)
    }

    /**
     * Whether [user]'s device [deviceId] is signed by their self-signing key, signed by their master key, and (unless
     * not [trustedMaster]) that master key is verified.
     */
    suspend fun isDeviceVerified(user: UserId, deviceId: String, trustedMaster: Boolean = true): Boolean {
        if (trustedMaster && getTrustLevel(user) != UserTrustLevel.CrossSigned(true)) return false
        val keys = olm.getCrossSigningKeys(user)
        val master = keys.master ?: return false
        val selfSigning = keys.selfSigning ?: return false
        val device = olm.getDeviceKeys(setOf(user))[user]?.get(deviceId) ?: return false
        return verifySignature(encode(selfSigning), user, "ed25519:${master.publicKey}", master.publicKey) &&
            verifySignature(json.encodeToJsonElement(DeviceKeys.serializer(), device).jsonObject, user,
                "ed25519:${selfSigning.publicKey}", selfSigning.publicKey)
    }

    private suspend fun seeds(): List<ByteArray>? = entries.get(CROSS_SIGNING, SEEDS)
        ?.let { json.decodeFromString(Seeds.serializer(), it) }
        ?.let { listOf(it.master, it.selfSigning, it.userSigning).map(Base64.getDecoder()::decode) }

    /**
     * The trust level of [user]: cross-signed and verified when this device trusts its own master key, and that
     * key's user-signing key signed [user]'s master key (for the own account: when this device signed it).
     */
    suspend fun getTrustLevel(user: UserId): UserTrustLevel {
        val master = olm.getCrossSigningKeys(user).master ?: return if (olm.getDeviceKeys(setOf(user))[user].isNullOrEmpty()) {
            UserTrustLevel.Unknown
        } else UserTrustLevel.NotCrossSigned
        val own = if (user == ownUserId) null else olm.getCrossSigningKeys(ownUserId)
        val ownMaster = if (own == null) master else own.master
        val userSigning = own?.userSigning
        val verified = ownMaster != null &&
            verifySignature(encode(ownMaster), ownUserId, "ed25519:$ownDeviceId", olm.signingKey) &&
            (own == null || userSigning != null &&
                verifySignature(encode(userSigning), ownUserId, "ed25519:${ownMaster.publicKey}", ownMaster.publicKey) &&
                verifySignature(encode(master), ownUserId, "ed25519:${userSigning.publicKey}", userSigning.publicKey))
        return UserTrustLevel.CrossSigned(verified)
    }

    /** [value] with only [key]'s signature. */
    private fun signed(value: JsonObject, key: PkSigning): JsonObject = JsonObject(value + ("signatures" to JsonObject(mapOf(
        ownUserId.full to JsonObject(mapOf("ed25519:${key.publicKey}" to JsonPrimitive(key.sign(canonicalJson(signable(value)))))),
    ))))

    private fun encode(key: CrossSigningKeys) = json.encodeToJsonElement(CrossSigningKeys.serializer(), key).jsonObject
    private fun decode(key: JsonObject) = json.decodeFromJsonElement(CrossSigningKeys.serializer(), key)
    private val CrossSigningKeys.publicKey get() = keys.values.first()

    companion object {
        private const val CROSS_SIGNING = "crossSigning"
        private const val SEEDS = "seeds"
    }
}
