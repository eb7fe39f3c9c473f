package net.alvetra.trixnity.crypto.olm

/** The ephemeral Curve25519 key agreement of a SAS key verification. */
class OlmSas : OlmObject(lib.olm_sas_size(), lib::olm_sas, lib::olm_sas_last_error, lib::olm_clear_sas) {
    init {
        val random = random(lib.olm_create_sas_random_length(ptr))
        check(lib.olm_create_sas(ptr, random, random.size.toLong()))
    }

    /** This side's public key, unpadded base64. */
    val publicKey: String = ByteArray(lib.olm_sas_pubkey_length(ptr).toInt()).also {
        check(lib.olm_sas_get_pubkey(ptr, it, it.size.toLong()))
    }.decodeToString()

    fun setTheirKey(key: String) {
        val bytes = key.bytes()
        check(lib.olm_sas_set_their_key(ptr, bytes, bytes.size.toLong()))
    }

    /** [length] bytes of the shared secret, derived with [info] (HKDF). */
    fun generateBytes(info: String, length: Int): ByteArray = ByteArray(length).also {
        val bytes = info.bytes()
        check(lib.olm_sas_generate_bytes(ptr, bytes, bytes.size.toLong(), it, length.toLong()))
    }

    /** The MAC of [input] with a key derived from the shared secret and [info] (`hkdf-hmac-sha256.v2`). */
    fun calculateMac(input: String, info: String): String {
        val inputBytes = input.bytes()
        val infoBytes = info.bytes()
        val mac = ByteArray(lib.olm_sas_mac_length(ptr).toInt())
        check(lib.olm_sas_calculate_mac_fixed_base64(
            ptr, inputBytes, inputBytes.size.toLong(), infoBytes, infoBytes.size.toLong(), mac, mac.size.toLong(),
        ))
        return mac.decodeToString()
    }
}
