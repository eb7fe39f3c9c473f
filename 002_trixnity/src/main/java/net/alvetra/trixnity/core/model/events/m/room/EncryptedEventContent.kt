/*
 * Models m.room.encrypted content as a sealed interface with a Megolm variant and an Olm variant.
 * EncryptedEventContentSerializer, which is the serializer registered for this type, reads the
 * JSON's algorithm and picks the variant. The Megolm variant is room-message content and the Olm
 * variant is to-device content.
 */
package net.alvetra.trixnity.core.model.events.m.room

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.alvetra.trixnity.core.model.events.EventContent
import net.alvetra.trixnity.core.model.events.MessageEventContent
import net.alvetra.trixnity.core.model.events.ToDeviceEventContent

/** `m.room.encrypted`: a Megolm-encrypted room event or an Olm-encrypted to-device event, told apart by `algorithm`. */
sealed interface EncryptedEventContent : EventContent {
    /**
     * Each variant defaults this to its own constant. When reading, the serializer chooses by this
     * JSON value, not by the class.
     */
    val algorithm: String

    /** `m.megolm.v1.aes-sha2`; [senderKey] and [deviceId] are deprecated but still sent. */
    @Serializable
    data class MegolmEncryptedEventContent(
        val ciphertext: String,
        @SerialName("session_id") val sessionId: String,
        @SerialName("sender_key") val senderKey: String? = null,
        @SerialName("device_id") val deviceId: String? = null,
        override val algorithm: String = MEGOLM,
    ) : EncryptedEventContent, MessageEventContent

    /** `m.olm.v1.curve25519-aes-sha2`: one ciphertext per recipient's Curve25519 key. */
    @Serializable
    data class OlmEncryptedEventContent(
        val ciphertext: Map<String, Ciphertext>,
        @SerialName("sender_key") val senderKey: String,
        override val algorithm: String = OLM,
    ) : EncryptedEventContent, ToDeviceEventContent {
        /**
         * body and type are both required; type is kept as the integer that was received.
         */
        @Serializable
        data class Ciphertext(val body: String, val type: Int)
    }

    /**
     * The two algorithm strings that the serializer recognises; they are also the variants'
     * defaults.
     */
    companion object {
        const val MEGOLM = "m.megolm.v1.aes-sha2"
        const val OLM = "m.olm.v1.curve25519-aes-sha2"
    }
}

object EncryptedEventContentSerializer :
    JsonContentPolymorphicSerializer<EncryptedEventContent>(EncryptedEventContent::class) {
    /**
     * A missing or unmatched algorithm throws SerializationException, and a non-object element or
     * a non-primitive algorithm throws IllegalArgumentException. EventContentMappings.decode
     * catches both and returns UnknownEventContent.
     */
    override fun selectDeserializer(element: JsonElement) = when (element.jsonObject["algorithm"]?.jsonPrimitive?.content) {
        EncryptedEventContent.MEGOLM -> EncryptedEventContent.MegolmEncryptedEventContent.serializer()
        EncryptedEventContent.OLM -> EncryptedEventContent.OlmEncryptedEventContent.serializer()
        else -> throw SerializationException("unknown encryption algorithm")
    }
}
