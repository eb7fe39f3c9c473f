/*
 * Wraps libolm's Megolm group sessions and its Ed25519 signature check in Kotlin objects that own
 * their native memory. The private constructors only allocate, so callers go through the companion
 * create, import or unpickle functions; these fill the object and throw an OlmException if libolm
 * rejects the input. Read-style members size a buffer from a libolm length call and let the
 * matching call fill it. Each pickle uses a key supplied by the caller, and the same key is needed
 * to unpickle. Sessions must be closed to wipe and free their memory.
 */
package net.alvetra.trixnity.crypto.olm

/** The sending side of a Megolm session: encrypts the events of one room for all devices that have its key. */
class OlmOutboundGroupSession private constructor() : OlmObject(
    lib.olm_outbound_group_session_size(), lib::olm_outbound_group_session,
    lib::olm_outbound_group_session_last_error, lib::olm_clear_outbound_group_session,
) {
    val sessionId: String
        get() = read(lib.olm_outbound_group_session_id_length(ptr)) {
            lib.olm_outbound_group_session_id(ptr, it, it.size.toLong())
        }

    /** The key to share, at the current message index. */
    val sessionKey: String
        get() = read(lib.olm_outbound_group_session_key_length(ptr)) {
            lib.olm_outbound_group_session_key(ptr, it, it.size.toLong())
        }

    /**
     * libolm returns an unsigned 32-bit index in an Int; toUInt keeps large values positive, so
     * Int -1 becomes 4294967295.
     */
    val messageIndex: Long get() = lib.olm_outbound_group_session_message_index(ptr).toUInt().toLong()

    /**
     * The output buffer is sized from the UTF-8 byte count of plaintext, not its character count,
     * so non-ASCII text fits. Each call advances messageIndex by one.
     */
    fun encrypt(plaintext: String): String = plaintext.bytes().let { bytes ->
        read(lib.olm_group_encrypt_message_length(ptr, bytes.size.toLong())) {
            lib.olm_group_encrypt(ptr, bytes, bytes.size.toLong(), it, it.size.toLong())
        }
    }

    fun pickle(key: ByteArray): String = read(lib.olm_pickle_outbound_group_session_length(ptr)) {
        lib.olm_pickle_outbound_group_session(ptr, key, key.size.toLong(), it, it.size.toLong())
    }

    companion object {
        fun create(): OlmOutboundGroupSession = OlmOutboundGroupSession().apply {
            // Supplies exactly as many random bytes as libolm asks for to initialise the session.
            val random = random(lib.olm_init_outbound_group_session_random_length(ptr))
            check(lib.olm_init_outbound_group_session(ptr, random, random.size.toLong()))
        }

        fun unpickle(key: ByteArray, pickled: String): OlmOutboundGroupSession = OlmOutboundGroupSession().apply {
            val bytes = pickled.bytes()
            check(lib.olm_unpickle_outbound_group_session(ptr, key, key.size.toLong(), bytes, bytes.size.toLong()))
        }
    }
}

/** A decrypted Megolm message and its index in the session. */
data class GroupMessage(val plaintext: String, val index: Long)

/** The receiving side of a Megolm session: decrypts the messages from [firstKnownIndex] on. */
class OlmInboundGroupSession private constructor() : OlmObject(
    lib.olm_inbound_group_session_size(), lib::olm_inbound_group_session,
    lib::olm_inbound_group_session_last_error, lib::olm_clear_inbound_group_session,
) {
    val sessionId: String
        get() = read(lib.olm_inbound_group_session_id_length(ptr)) {
            lib.olm_inbound_group_session_id(ptr, it, it.size.toLong())
        }

    /**
     * Widened the same way as messageIndex on the outbound side.
     */
    val firstKnownIndex: Long get() = lib.olm_inbound_group_session_first_known_index(ptr).toUInt().toLong()

    /** The session key from [messageIndex] on, for backups and forwarding. */
    fun export(messageIndex: Long): String = read(lib.olm_export_inbound_group_session_length(ptr)) {
        // The Long index is narrowed to the 32-bit value that libolm takes.
        lib.olm_export_inbound_group_session(ptr, it, it.size.toLong(), messageIndex.toInt())
    }

    fun decrypt(message: String): GroupMessage {
        // libolm's group decrypt functions overwrite the message buffer they are given, and JNA
        // copies that back into the array. So this call gets its own byte array, and the decrypt
        // below gets a fresh one.
        val max = check(lib.olm_group_decrypt_max_plaintext_length(ptr, message.bytes(), message.length.toLong()))
        val bytes = message.bytes()
        // plaintext is sized to the upper bound; the returned length says how much of it is real.
        val plaintext = ByteArray(max.toInt())
        val index = IntArray(1)
        val length = check(lib.olm_group_decrypt(ptr, bytes, bytes.size.toLong(), plaintext, max, index))
        // Only the first length bytes are decoded as UTF-8; libolm filled the index slot through
        // JNA's copy-back.
        return GroupMessage(plaintext.decodeToString(0, length.toInt()), index[0].toUInt().toLong())
    }

    fun pickle(key: ByteArray): String = read(lib.olm_pickle_inbound_group_session_length(ptr)) {
        lib.olm_pickle_inbound_group_session(ptr, key, key.size.toLong(), it, it.size.toLong())
    }

    companion object {
        /** From the key of an `m.room_key` event. */
        fun create(sessionKey: String): OlmInboundGroupSession = OlmInboundGroupSession().apply {
            val bytes = sessionKey.bytes()
            check(lib.olm_init_inbound_group_session(ptr, bytes, bytes.size.toLong()))
        }

        /** From an [export]ed key (key backup, forwarded keys). */
        fun import(exportedKey: String): OlmInboundGroupSession = OlmInboundGroupSession().apply {
            val bytes = exportedKey.bytes()
            check(lib.olm_import_inbound_group_session(ptr, bytes, bytes.size.toLong()))
        }

        /**
         * key must be the one that was given to pickle, otherwise check throws.
         */
        fun unpickle(key: ByteArray, pickled: String): OlmInboundGroupSession = OlmInboundGroupSession().apply {
            val bytes = pickled.bytes()
            check(lib.olm_unpickle_inbound_group_session(ptr, key, key.size.toLong(), bytes, bytes.size.toLong()))
        }
    }
}

/** Checks Ed25519 signatures. */
object OlmUtility {
    /** Whether [signature] is [key]'s signature of [message]. */
    fun verifyEd25519(key: String, message: String, signature: String): Boolean =
        object : OlmObject(lib.olm_utility_size(), lib::olm_utility, lib::olm_utility_last_error, lib::olm_clear_utility) {}
            .use { utility ->
                val k = key.bytes()
                val m = message.bytes()
                val s = signature.bytes()
                // A new OlmObject is made for each call and closed by use. Any result other than
                // the error value counts as a valid signature, so a bad signature or a malformed
                // key returns false instead of throwing.
                lib.olm_ed25519_verify(utility.ptr, k, k.size.toLong(), m, m.size.toLong(), s, s.size.toLong()) != lib.olm_error()
            }
}
