/*
 * Turns a settings map of JSON elements into a plain JSON object and back, building the typed
 * value from the decoded object with the given factory. It works only with kotlinx JSON encoders
 * and decoders. The descriptor is an empty class descriptor that carries only the given name.
 */
package de.taldevel.trixnity.messenger.settings

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject

open class JsonDelegateSerializer<T : Map<String, JsonElement>>(
    name: String,
    private val factory: (Map<String, JsonElement>) -> T,
) : KSerializer<T> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor(name)

    override fun deserialize(decoder: Decoder): T {
        // Any format other than JSON fails here with IllegalArgumentException.
        require(decoder is JsonDecoder)
        // A top-level array or primitive is rejected instead of being passed to the factory.
        val jsonElement = decoder.decodeJsonElement() as? JsonObject
            ?: throw SerializationException("header was no Json Object")
        return factory(jsonElement)
    }

    override fun serialize(encoder: Encoder, value: T) {
        require(encoder is JsonEncoder)
        // Each map entry becomes one field of the written object.
        encoder.encodeJsonElement(JsonObject(value))
    }
}
