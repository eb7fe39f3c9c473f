/*
 * Wraps a libolm account that only the two factories build: create fills it with fresh keys, and
 * unpickle restores one that pickle saved with the same key. Each output is read into a buffer
 * sized by the matching libolm length call, and random input is sized the same way. One-time keys
 * go through a cycle: generate them, read oneTimeKeys, publish them, call markKeysAsPublished, and
 * later drop the key an inbound session used with removeOneTimeKeys.
 */
package net.alvetra.trixnity.crypto.olm

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** This device's Olm account: its identity keys, signatures and one-time keys. */
class OlmAccount private constructor() : OlmObject(
    lib.olm_account_size(), lib::olm_account, lib::olm_account_last_error, lib::olm_clear_account,
) {
    /** The public identity keys: `curve25519` and `ed25519`, unpadded base64. */
    val identityKeys: Map<String, String>
        get() = Json.parseToJsonElement(read(lib.olm_account_identity_keys_length(ptr)) {
            lib.olm_account_identity_keys(ptr, it, it.size.toLong())
        }).jsonObject.mapValues { it.value.jsonPrimitive.content }

    /** The Ed25519 signature of [message], unpadded base64. */
    fun sign(message: String): String = message.bytes().let { bytes ->
        read(lib.olm_account_signature_length(ptr)) { lib.olm_account_sign(ptr, bytes, bytes.size.toLong(), it, it.size.toLong()) }
    }

    val maxNumberOfOneTimeKeys: Long get() = lib.olm_account_max_number_of_one_time_keys(ptr)

    fun generateOneTimeKeys(count: Long) {
        // The random length libolm asks for depends on count, so both calls must be given the same
        // count.
        val random = random(lib.olm_account_generate_one_time_keys_random_length(ptr, count))
        check(lib.olm_account_generate_one_time_keys(ptr, count, random, random.size.toLong()))
    }

    /** The unpublished one-time keys: key id → Curve25519 key. */
    val oneTimeKeys: Map<String, String>
        get() = Json.parseToJsonElement(read(lib.olm_account_one_time_keys_length(ptr)) {
            lib.olm_account_one_time_keys(ptr, it, it.size.toLong())
        }).jsonObject["curve25519"].let { it as? JsonObject }.orEmpty().mapValues { it.value.jsonPrimitive.content }

    fun markKeysAsPublished() {
        check(lib.olm_account_mark_keys_as_published(ptr))
    }

    /** Forgets the one-time key that [session] was created with. */
    fun removeOneTimeKeys(session: OlmSession) {
        check(lib.olm_remove_one_time_keys(ptr, session.ptr))
    }

    fun pickle(key: ByteArray): String = read(lib.olm_pickle_account_length(ptr)) {
        lib.olm_pickle_account(ptr, key, key.size.toLong(), it, it.size.toLong())
    }

    companion object {
        fun create(): OlmAccount = OlmAccount().apply {
            val random = random(lib.olm_create_account_random_length(ptr))
            check(lib.olm_create_account(ptr, random, random.size.toLong()))
        }

        fun unpickle(key: ByteArray, pickled: String): OlmAccount = OlmAccount().apply {
            val bytes = pickled.bytes()
            check(lib.olm_unpickle_account(ptr, key, key.size.toLong(), bytes, bytes.size.toLong()))
        }
    }
}
