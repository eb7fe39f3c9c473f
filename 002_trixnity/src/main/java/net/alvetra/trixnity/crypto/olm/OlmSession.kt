/*
 * Wraps a libolm session between this device and one other device. One of three factories builds
 * it: outbound from the other side's identity key and a claimed one-time key, inbound from a
 * received pre-key message, or unpickled from a saved state. encrypt and decrypt size every buffer
 * from the matching libolm length call. OlmMessage carries the type with the body, because decrypt
 * must hand the same type back to the library.
 */
package net.alvetra.trixnity.crypto.olm

/** An Olm message: [type] 0 is a pre-key message that can start a session, 1 a normal one. */
data class OlmMessage(val type: Int, val body: String)

/** A pairwise Olm session with another device. */
class OlmSession private constructor() : OlmObject(
    lib.olm_session_size(), lib::olm_session, lib::olm_session_last_error, lib::olm_clear_session,
) {
    val sessionId: String
        get() = read(lib.olm_session_id_length(ptr)) { lib.olm_session_id(ptr, it, it.size.toLong()) }

    /** Whether the pre-key [message] from [theirIdentityKey] belongs to this session. */
    fun matchesInbound(theirIdentityKey: String, message: String): Boolean {
        val key = theirIdentityKey.bytes()
        val bytes = message.bytes()
        // libolm answers 1 when the pre-key message was made for this session, so any other value
        // reads as no match.
        return check(lib.olm_matches_inbound_session_from(ptr, key, key.size.toLong(), bytes, bytes.size.toLong())) == 1L
    }

    fun encrypt(plaintext: String): OlmMessage {
        // The type is read before olm_encrypt because it describes the next message the session
        // will produce. Messages stay pre-key (0) until this session has received a message from
        // the other side.
        val type = check(lib.olm_encrypt_message_type(ptr)).toInt()
        val bytes = plaintext.bytes()
        val random = random(lib.olm_encrypt_random_length(ptr))
        val body = read(lib.olm_encrypt_message_length(ptr, bytes.size.toLong())) {
            lib.olm_encrypt(ptr, bytes, bytes.size.toLong(), random, random.size.toLong(), it, it.size.toLong())
        }
        return OlmMessage(type, body)
    }

    fun decrypt(message: OlmMessage): String {
        val type = message.type.toLong()
        // libolm decodes the base64 body in place in both this call and olm_decrypt, and destroys
        // that buffer. For that reason each call is handed its own bytes() result rather than one
        // shared array.
        val max = check(lib.olm_decrypt_max_plaintext_length(ptr, type, message.body.bytes(), message.body.length.toLong()))
        val bytes = message.body.bytes()
        // max is only an upper bound. The string is cut at the length olm_decrypt returns: a bound
        // of 64 with 5 bytes written gives a 5-byte string.
        val plaintext = ByteArray(max.toInt())
        val length = check(lib.olm_decrypt(ptr, type, bytes, bytes.size.toLong(), plaintext, max))
        return plaintext.decodeToString(0, length.toInt())
    }

    fun pickle(key: ByteArray): String = read(lib.olm_pickle_session_length(ptr)) {
        lib.olm_pickle_session(ptr, key, key.size.toLong(), it, it.size.toLong())
    }

    companion object {
        /** Starts a session with the device of [theirIdentityKey] from one of its claimed one-time keys. */
        fun createOutbound(account: OlmAccount, theirIdentityKey: String, theirOneTimeKey: String): OlmSession =
            OlmSession().apply {
                val identity = theirIdentityKey.bytes()
                val oneTime = theirOneTimeKey.bytes()
                val random = random(lib.olm_create_outbound_session_random_length(ptr))
                check(lib.olm_create_outbound_session(
                    ptr, account.ptr, identity, identity.size.toLong(), oneTime, oneTime.size.toLong(),
                    random, random.size.toLong(),
                ))
            }

        /** The session that the pre-key [message] from [theirIdentityKey] starts. */
        fun createInbound(account: OlmAccount, theirIdentityKey: String, message: String): OlmSession =
            OlmSession().apply {
                val identity = theirIdentityKey.bytes()
                val bytes = message.bytes()
                // The one-time key this session was built from stays in the account until
                // OlmAccount.removeOneTimeKeys is called with the new session.
                check(lib.olm_create_inbound_session_from(
                    ptr, account.ptr, identity, identity.size.toLong(), bytes, bytes.size.toLong(),
                ))
            }

        fun unpickle(key: ByteArray, pickled: String): OlmSession = OlmSession().apply {
            val bytes = pickled.bytes()
            check(lib.olm_unpickle_session(ptr, key, key.size.toLong(), bytes, bytes.size.toLong()))
        }
    }
}
