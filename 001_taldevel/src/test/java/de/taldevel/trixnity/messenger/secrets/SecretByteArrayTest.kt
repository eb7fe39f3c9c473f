/*
 * Pins the JSON form of SecretByteArray. The unencrypted case must encode to an exact string with
 * a "type" discriminator and decode back equal. The aes-hmac-sha2 form must decode into its three
 * string fields, and an empty object must decode to a default SecretByteArrayKeyInfo.
 */
package de.taldevel.trixnity.messenger.secrets

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class SecretByteArrayTest {
    @Test
    fun secretsAreStoredWithTheirKindAndRead() {
        val plain: SecretByteArray = SecretByteArray.Unencrypted(byteArrayOf(1, 2, 3))
        val stored = Json.encodeToString(SecretByteArray.serializer(), plain)
        assertEquals("""{"type":"unencrypted","value":"AQID"}""", stored)
        assertEquals(plain, Json.decodeFromString(SecretByteArray.serializer(), stored))

        // The field values are taken as opaque strings and compared unchanged.
        val encrypted = """{"type":"aes-hmac-sha2","iv":"aXY=","ciphertext":"Y3Q=","mac":"bWFj"}"""
        assertEquals(
            SecretByteArray.AesHmacSha2("aXY=", "Y3Q=", "bWFj"),
            Json.decodeFromString(SecretByteArray.serializer(), encrypted),
        )
        assertEquals(SecretByteArrayKeyInfo(), Json.decodeFromString(SecretByteArrayKeyInfo.serializer(), "{}"))
    }
}
