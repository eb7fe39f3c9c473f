/*
 * A kotlinx.serialization serializer that stores a byte array as one Base64 string rather than as
 * a list of numbers.
 */
package de.taldevel.trixnity.messenger.util

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 * Writes a byte array as one Base64 string.
 */
@OptIn(ExperimentalEncodingApi::class)
object ByteArrayBase64Serializer : KSerializer<ByteArray> {
    /**
     * Declared as a primitive string, so formats write a plain string value.
     */
    override val descriptor = PrimitiveSerialDescriptor("ByteArrayBase64", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: ByteArray) = encoder.encodeString(Base64.encode(value))

    /**
     * Text that is not valid Base64 makes decoding throw.
     */
    override fun deserialize(decoder: Decoder): ByteArray = Base64.decode(decoder.decodeString())
}
