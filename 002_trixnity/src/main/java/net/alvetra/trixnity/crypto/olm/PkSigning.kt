package net.alvetra.trixnity.crypto.olm

/** An Ed25519 key pair from a 32-byte [seed], as cross-signing keys are. */
class PkSigning(seed: ByteArray) : OlmObject(
    lib.olm_pk_signing_size(), lib::olm_pk_signing, lib::olm_pk_signing_last_error, lib::olm_clear_pk_signing,
) {
    val publicKey: String = ByteArray(lib.olm_pk_signing_public_key_length().toInt()).also {
        check(lib.olm_pk_signing_key_from_seed(ptr, it, it.size.toLong(), seed, seed.size.toLong()))
    }.decodeToString()

    /** The signature of [message], unpadded base64. */
    fun sign(message: String): String {
        val bytes = message.bytes()
        val signature = ByteArray(lib.olm_pk_signature_length().toInt())
        check(lib.olm_pk_sign(ptr, bytes, bytes.size.toLong(), signature, signature.size.toLong()))
        return signature.decodeToString()
    }
}
