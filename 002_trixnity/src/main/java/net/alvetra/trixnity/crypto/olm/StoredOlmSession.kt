package net.alvetra.trixnity.crypto.olm

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable
import net.alvetra.trixnity.core.model.keys.KeyValue
import net.alvetra.trixnity.core.model.keys.UnwrapKeyValueSerializer

/**
 * Timestamps serialize as ISO-8601 strings. Stored entries lacking initiatedByThisDevice decode as
 * false; new fields need defaults too, or older entries fail to decode.
 */
@Serializable
data class StoredOlmSession(
    @Serializable(with = UnwrapKeyValueSerializer.Curve25519KeyValueSerializer::class)
    val senderKey: KeyValue.Curve25519KeyValue,
    val sessionId: String,
    @Serializable(with = InstantIso8601Serializer::class)
    val lastUsedAt: Instant,
    @Serializable(with = InstantIso8601Serializer::class)
    val createdAt: Instant,
    val pickled: String,
    /**
     * true if this session has been initiated by this device, false if it was initiated by the other party
     */
    val initiatedByThisDevice: Boolean = false,
)
