/*
 * Binds the native libolm library through JNA and gives the crypto classes a shared base for
 * owning one libolm object. LibOlm declares the C functions one to one, and the library is loaded
 * lazily on the first access to lib. Each OlmObject allocates native memory of the size libolm
 * reports and lets libolm build its object there. Every returned size_t goes through check, which
 * turns libolm's error value into an OlmException carrying that object's last error. The usual
 * call order is to ask a length function first, size a buffer with the result, and then let the
 * real call fill that buffer through read.
 */
package net.alvetra.trixnity.crypto.olm

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * The libolm functions this client calls (Debian's `libolm3`, loaded by JNA as "olm"). `size_t` is
 * `Long` (64-bit Linux), `uint32_t` is `Int`; byte arrays are copied in and back by JNA.
 */
@Suppress("FunctionName")
internal interface LibOlm : Library {
    /**
     * Returns the value that the size_t-returning calls below give on failure; check compares each
     * result with it.
     */
    fun olm_error(): Long

    /**
     * Account calls. Size, init and clear follow the same lifecycle as every object group below.
     * Creating the account and generating one-time keys each need as many random bytes as their
     * *_random_length partner reports.
     */
    fun olm_account_size(): Long
    fun olm_account(memory: Pointer): Pointer
    fun olm_account_last_error(account: Pointer): String
    fun olm_clear_account(account: Pointer): Long
    fun olm_create_account_random_length(account: Pointer): Long
    fun olm_create_account(account: Pointer, random: ByteArray, randomLength: Long): Long
    fun olm_pickle_account_length(account: Pointer): Long
    /**
     * Pickle and unpickle both take a key that encrypts the stored object. The pickled buffer is
     * sized by olm_pickle_account_length.
     */
    fun olm_pickle_account(account: Pointer, key: ByteArray, keyLength: Long, pickled: ByteArray, length: Long): Long
    fun olm_unpickle_account(account: Pointer, key: ByteArray, keyLength: Long, pickled: ByteArray, length: Long): Long
    fun olm_account_identity_keys_length(account: Pointer): Long
    fun olm_account_identity_keys(account: Pointer, keys: ByteArray, length: Long): Long
    fun olm_account_signature_length(account: Pointer): Long
    fun olm_account_sign(account: Pointer, message: ByteArray, length: Long, signature: ByteArray, signatureLength: Long): Long
    fun olm_account_max_number_of_one_time_keys(account: Pointer): Long
    fun olm_account_generate_one_time_keys_random_length(account: Pointer, count: Long): Long
    fun olm_account_generate_one_time_keys(account: Pointer, count: Long, random: ByteArray, randomLength: Long): Long
    fun olm_account_one_time_keys_length(account: Pointer): Long
    fun olm_account_one_time_keys(account: Pointer, keys: ByteArray, length: Long): Long
    fun olm_account_mark_keys_as_published(account: Pointer): Long
    fun olm_remove_one_time_keys(account: Pointer, session: Pointer): Long

    /**
     * Olm session calls for one-to-one encryption. An outbound session needs the peer's identity
     * key, one of its one-time keys and random bytes; an inbound session is built from a received
     * message.
     */
    fun olm_session_size(): Long
    fun olm_session(memory: Pointer): Pointer
    fun olm_session_last_error(session: Pointer): String
    fun olm_clear_session(session: Pointer): Long
    fun olm_pickle_session_length(session: Pointer): Long
    fun olm_pickle_session(session: Pointer, key: ByteArray, keyLength: Long, pickled: ByteArray, length: Long): Long
    fun olm_unpickle_session(session: Pointer, key: ByteArray, keyLength: Long, pickled: ByteArray, length: Long): Long
    fun olm_create_outbound_session_random_length(session: Pointer): Long
    fun olm_create_outbound_session(
        session: Pointer, account: Pointer, identityKey: ByteArray, identityKeyLength: Long,
        oneTimeKey: ByteArray, oneTimeKeyLength: Long, random: ByteArray, randomLength: Long,
    ): Long
    fun olm_create_inbound_session_from(
        session: Pointer, account: Pointer, identityKey: ByteArray, identityKeyLength: Long, message: ByteArray, length: Long,
    ): Long
    fun olm_matches_inbound_session_from(
        session: Pointer, identityKey: ByteArray, identityKeyLength: Long, message: ByteArray, length: Long,
    ): Long
    fun olm_session_id_length(session: Pointer): Long
    fun olm_session_id(session: Pointer, id: ByteArray, length: Long): Long
    /**
     * Encryption runs in this order: read the message type, fetch olm_encrypt_random_length random
     * bytes, size the output with olm_encrypt_message_length, then call olm_encrypt. The same type
     * must be given again to olm_decrypt.
     */
    fun olm_encrypt_message_type(session: Pointer): Long
    fun olm_encrypt_random_length(session: Pointer): Long
    fun olm_encrypt_message_length(session: Pointer, plaintextLength: Long): Long
    fun olm_encrypt(
        session: Pointer, plaintext: ByteArray, plaintextLength: Long, random: ByteArray, randomLength: Long,
        message: ByteArray, messageLength: Long,
    ): Long
    fun olm_decrypt_max_plaintext_length(session: Pointer, type: Long, message: ByteArray, length: Long): Long
    /**
     * plaintext must hold at least the value olm_decrypt_max_plaintext_length returns for the same
     * message.
     */
    fun olm_decrypt(session: Pointer, type: Long, message: ByteArray, length: Long, plaintext: ByteArray, max: Long): Long

    fun olm_outbound_group_session_size(): Long
    fun olm_outbound_group_session(memory: Pointer): Pointer
    fun olm_outbound_group_session_last_error(session: Pointer): String
    fun olm_clear_outbound_group_session(session: Pointer): Long
    fun olm_pickle_outbound_group_session_length(session: Pointer): Long
    fun olm_pickle_outbound_group_session(session: Pointer, key: ByteArray, keyLength: Long, pickled: ByteArray, length: Long): Long
    fun olm_unpickle_outbound_group_session(session: Pointer, key: ByteArray, keyLength: Long, pickled: ByteArray, length: Long): Long
    fun olm_init_outbound_group_session_random_length(session: Pointer): Long
    fun olm_init_outbound_group_session(session: Pointer, random: ByteArray, randomLength: Long): Long
    fun olm_outbound_group_session_id_length(session: Pointer): Long
    fun olm_outbound_group_session_id(session: Pointer, id: ByteArray, length: Long): Long
    fun olm_outbound_group_session_key_length(session: Pointer): Long
    fun olm_outbound_group_session_key(session: Pointer, key: ByteArray, length: Long): Long
    /**
     * Returns a uint32_t as Int, so indices from 2^31 on come back negative; the wrapper widens
     * them through toUInt.
     */
    fun olm_outbound_group_session_message_index(session: Pointer): Int
    fun olm_group_encrypt_message_length(session: Pointer, plaintextLength: Long): Long
    fun olm_group_encrypt(session: Pointer, plaintext: ByteArray, plaintextLength: Long, message: ByteArray, length: Long): Long

    /**
     * Megolm receiving side. init takes a session key as shared, and import takes a key produced
     * by the export call.
     */
    fun olm_inbound_group_session_size(): Long
    fun olm_inbound_group_session(memory: Pointer): Pointer
    fun olm_inbound_group_session_last_error(session: Pointer): String
    fun olm_clear_inbound_group_session(session: Pointer): Long
    fun olm_pickle_inbound_group_session_length(session: Pointer): Long
    fun olm_pickle_inbound_group_session(session: Pointer, key: ByteArray, keyLength: Long, pickled: ByteArray, length: Long): Long
    fun olm_unpickle_inbound_group_session(session: Pointer, key: ByteArray, keyLength: Long, pickled: ByteArray, length: Long): Long
    fun olm_init_inbound_group_session(session: Pointer, sessionKey: ByteArray, length: Long): Long
    fun olm_import_inbound_group_session(session: Pointer, sessionKey: ByteArray, length: Long): Long
    fun olm_inbound_group_session_id_length(session: Pointer): Long
    fun olm_inbound_group_session_id(session: Pointer, id: ByteArray, length: Long): Long
    fun olm_inbound_group_session_first_known_index(session: Pointer): Int
    fun olm_export_inbound_group_session_length(session: Pointer): Long
    fun olm_export_inbound_group_session(session: Pointer, key: ByteArray, length: Long, messageIndex: Int): Long
    fun olm_group_decrypt_max_plaintext_length(session: Pointer, message: ByteArray, length: Long): Long
    /**
     * messageIndex is an out parameter: JNA copies the one-element IntArray back, so after the
     * call its first slot holds the index of the decrypted message.
     */
    fun olm_group_decrypt(
        session: Pointer, message: ByteArray, length: Long, plaintext: ByteArray, max: Long, messageIndex: IntArray,
    ): Long

    fun olm_utility_size(): Long
    fun olm_utility(memory: Pointer): Pointer
    fun olm_utility_last_error(utility: Pointer): String
    fun olm_clear_utility(utility: Pointer): Long
    fun olm_ed25519_verify(
        utility: Pointer, key: ByteArray, keyLength: Long, message: ByteArray, length: Long, signature: ByteArray, signatureLength: Long,
    ): Long

    /**
     * Public-key encryption. Set the recipient key first, then size the ciphertext, mac and
     * ephemeral key buffers with the three length calls before olm_pk_encrypt.
     */
    fun olm_pk_encryption_size(): Long
    fun olm_pk_encryption(memory: Pointer): Pointer
    fun olm_pk_encryption_last_error(encryption: Pointer): String
    fun olm_clear_pk_encryption(encryption: Pointer): Long
    fun olm_pk_encryption_set_recipient_key(encryption: Pointer, key: ByteArray, length: Long): Long
    fun olm_pk_ciphertext_length(encryption: Pointer, plaintextLength: Long): Long
    fun olm_pk_mac_length(encryption: Pointer): Long
    fun olm_pk_key_length(): Long
    fun olm_pk_encrypt_random_length(encryption: Pointer): Long
    fun olm_pk_encrypt(
        encryption: Pointer, plaintext: ByteArray, plaintextLength: Long, ciphertext: ByteArray, ciphertextLength: Long,
        mac: ByteArray, macLength: Long, ephemeralKey: ByteArray, ephemeralKeyLength: Long, random: ByteArray, randomLength: Long,
    ): Long

    /**
     * Public-key decryption. olm_pk_key_from_private loads a private key and writes the matching
     * public key.
     */
    fun olm_pk_decryption_size(): Long
    fun olm_pk_decryption(memory: Pointer): Pointer
    fun olm_pk_decryption_last_error(decryption: Pointer): String
    fun olm_clear_pk_decryption(decryption: Pointer): Long
    fun olm_pk_key_from_private(decryption: Pointer, publicKey: ByteArray, length: Long, privateKey: ByteArray, privateKeyLength: Long): Long
    fun olm_pk_max_plaintext_length(decryption: Pointer, ciphertextLength: Long): Long
    fun olm_pk_decrypt(
        decryption: Pointer, ephemeralKey: ByteArray, ephemeralKeyLength: Long, mac: ByteArray, macLength: Long,
        ciphertext: ByteArray, ciphertextLength: Long, plaintext: ByteArray, max: Long,
    ): Long

    /**
     * Signing with a key derived from a seed. The public key and signature lengths are fixed and
     * need no object.
     */
    fun olm_pk_signing_size(): Long
    fun olm_pk_signing(memory: Pointer): Pointer
    fun olm_pk_signing_last_error(signing: Pointer): String
    fun olm_clear_pk_signing(signing: Pointer): Long
    fun olm_pk_signing_public_key_length(): Long
    fun olm_pk_signing_key_from_seed(signing: Pointer, publicKey: ByteArray, length: Long, seed: ByteArray, seedLength: Long): Long
    fun olm_pk_signature_length(): Long
    fun olm_pk_sign(signing: Pointer, message: ByteArray, length: Long, signature: ByteArray, signatureLength: Long): Long

    /**
     * SAS verification. Create the object with random bytes, exchange public keys through
     * get_pubkey and set_their_key, then derive shared bytes or MACs.
     */
    fun olm_sas_size(): Long
    fun olm_sas(memory: Pointer): Pointer
    fun olm_sas_last_error(sas: Pointer): String
    fun olm_clear_sas(sas: Pointer): Long
    fun olm_create_sas_random_length(sas: Pointer): Long
    fun olm_create_sas(sas: Pointer, random: ByteArray, randomLength: Long): Long
    fun olm_sas_pubkey_length(sas: Pointer): Long
    fun olm_sas_get_pubkey(sas: Pointer, publicKey: ByteArray, length: Long): Long
    fun olm_sas_set_their_key(sas: Pointer, theirKey: ByteArray, length: Long): Long
    fun olm_sas_generate_bytes(sas: Pointer, info: ByteArray, infoLength: Long, output: ByteArray, length: Long): Long
    fun olm_sas_mac_length(sas: Pointer): Long
    fun olm_sas_calculate_mac_fixed_base64(
        sas: Pointer, input: ByteArray, inputLength: Long, info: ByteArray, infoLength: Long, mac: ByteArray, macLength: Long,
    ): Long

    companion object {
        /**
         * Native.load runs only on first access. If the olm library cannot be found, that access
         * throws and the lazy value stays uninitialised, so the next access tries the load again.
         */
        val instance: LibOlm by lazy { Native.load("olm", LibOlm::class.java) }
    }
}

/**
 * Goes through the lazy instance on each read, so nothing loads the native library until the first
 * call.
 */
internal val lib: LibOlm get() = LibOlm.instance

/** A failed libolm call, with libolm's error name (e.g. `BAD_MESSAGE_MAC`). */
class OlmException(message: String) : Exception(message)

/**
 * One libolm object in native memory of its own; [close] wipes and frees it. Subclasses wrap the calls of
 * one object kind; [check] turns libolm's error value into an [OlmException].
 */
abstract class OlmObject internal constructor(
    size: Long,
    init: (Pointer) -> Pointer,
    private val lastError: (Pointer) -> String,
    private val clear: (Pointer) -> Long,
) : AutoCloseable {
    /**
     * Sized by libolm's *_size call. It is kept in a field so that JNA does not free it while ptr
     * still points into it.
     */
    private val memory = Memory(size)
    /**
     * init places the libolm object in this memory and returns the pointer that every later call
     * takes.
     */
    internal val ptr: Pointer = init(memory)

    /**
     * Every size_t result passes through here. The error value throws an OlmException with the
     * object's last error name; any other value is returned unchanged for use as a length.
     */
    internal fun check(result: Long): Long =
        if (result == lib.olm_error()) throw OlmException(lastError(ptr)) else result

    /** Lets [write] fill a buffer of [length] bytes and answers what it wrote. */
    internal fun read(length: Long, write: (ByteArray) -> Long): String {
        val buffer = ByteArray(length.toInt())
        // Only the bytes reported as written become the string, decoded with the platform default
        // charset. A failed write throws before any string is built.
        return String(buffer, 0, check(write(buffer)).toInt())
    }

    /**
     * clear runs first, while the memory still exists, so libolm wipes the object before JNA frees
     * the block. The object must not be used after close.
     */
    override fun close() {
        clear(ptr)
        memory.close()
    }
}

/**
 * A new SecureRandom fills a buffer of the size that a *_random_length call reported.
 */
internal fun random(length: Long): ByteArray = ByteArray(length.toInt()).also { java.security.SecureRandom().nextBytes(it) }

/**
 * Gives UTF-8 bytes, which are what the byte-array parameters of the calls above receive.
 */
internal fun String.bytes(): ByteArray = encodeToByteArray()
