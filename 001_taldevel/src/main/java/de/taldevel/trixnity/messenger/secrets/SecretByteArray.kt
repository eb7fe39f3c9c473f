/*
 * models a byte secret as one of two serializable variants, chosen by the "unencrypted" or
 * "aes-hmac-sha2" type name: raw bytes written as Base64, or three strings iv, ciphertext and mac.
 */
package de.taldevel.trixnity.messenger.secrets

import de.taldevel.trixnity.messenger.util.ByteArrayBase64Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface SecretByteArray {
    @Serializable
    @SerialName("unencrypted")
    data class Unencrypted(
        @Serializable(with = ByteArrayBase64Serializer::class)
        val value: ByteArray
    ) : SecretByteArray {
        // compares the array contents, not the array reference
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as Unencrypted
            return value.contentEquals(other.value)
        }

        /**
         * hashes the contents as well, so two instances with equal bytes give the same hash, as
         * equals requires.
         */
        override fun hashCode(): Int = value.contentHashCode()
    }

    @Serializable
    @SerialName("aes-hmac-sha2")
    data class AesHmacSha2(
        val iv: String,
        val ciphertext: String,
        val mac: String
    ) : SecretByteArray
}
