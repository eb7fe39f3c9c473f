/*
 * Encrypts to a Curve25519 key pair and decrypts from it through libolm's pk objects. PkEncryption
 * fixes the recipient key at construction and returns ciphertext, MAC and ephemeral key together
 * as one PkMessage. PkDecryption loads its private key at construction and exposes the matching
 * public key. It needs all three parts of a PkMessage to decrypt. Every output buffer is sized
 * from a libolm length call before the call that fills it.
 */
package net.alvetra.trixnity.crypto.olm

/** A message encrypted to a Curve25519 public key (as the key backup stores room keys). */
data class PkMessage(val ciphertext: String, val mac: String, val ephemeral: String)

/** Encrypts to the Curve25519 public key [recipientKey]. */
class PkEncryption(recipientKey: String) : OlmObject(
    lib.olm_pk_encryption_size(), lib::olm_pk_encryption, lib::olm_pk_encryption_last_error, lib::olm_clear_pk_encryption,
) {
    init {
        val key = recipientKey.bytes()
        // The key is set in init, so every encrypt call has a recipient. It is given as a string,
        // unlike the raw bytes of PkDecryption's private key.
        check(lib.olm_pk_encryption_set_recipient_key(ptr, key, key.size.toLong()))
    }

    fun encrypt(plaintext: String): PkMessage {
        val bytes = plaintext.bytes()
        // The ciphertext length grows with the plaintext, while the MAC and ephemeral key lengths
        // are fixed by libolm. All three buffers hold base64 text, hence decodeToString.
        val ciphertext = ByteArray(lib.olm_pk_ciphertext_length(ptr, bytes.size.toLong()).toInt())
        val mac = ByteArray(lib.olm_pk_mac_length(ptr).toInt())
        val ephemeral = ByteArray(lib.olm_pk_key_length().toInt())
        val random = random(lib.olm_pk_encrypt_random_length(ptr))
        check(lib.olm_pk_encrypt(
            ptr, bytes, bytes.size.toLong(), ciphertext, ciphertext.size.toLong(), mac, mac.size.toLong(),
            ephemeral, ephemeral.size.toLong(), random, random.size.toLong(),
        ))
        return PkMessage(ciphertext.decodeToString(), mac.decodeToString(), ephemeral.decodeToString())
    }
}

/** Decrypts what was encrypted to the public key of [privateKey] (32 bytes). */
class PkDecryption(privateKey: ByteArray) : OlmObject(
    lib.olm_pk_decryption_size(), lib::olm_pk_decryption, lib::olm_pk_decryption_last_error, lib::olm_clear_pk_decryption,
) {
    val publicKey: String = ByteArray(lib.olm_pk_key_length().toInt()).also {
        // olm_pk_key_from_private derives the public key and also stores the private key in this
        // object, which is what decrypt later uses.
        check(lib.olm_pk_key_from_private(ptr, it, it.size.toLong(), privateKey, privateKey.size.toLong()))
    }.decodeToString()

    fun decrypt(message: PkMessage): String {
        val ciphertext = message.ciphertext.bytes()
        val mac = message.mac.bytes()
        val ephemeral = message.ephemeral.bytes()
        // The buffer is sized from the ciphertext length as an upper bound. The result is cut to
        // the length olm_pk_decrypt returns.
        val plaintext = ByteArray(lib.olm_pk_max_plaintext_length(ptr, ciphertext.size.toLong()).toInt())
        val length = check(lib.olm_pk_decrypt(
            ptr, ephemeral, ephemeral.size.toLong(), mac, mac.size.toLong(), ciphertext, ciphertext.size.toLong(),
            plaintext, plaintext.size.toLong(),
        ))
        return plaintext.decodeToString(0, length.toInt())
    }
}
