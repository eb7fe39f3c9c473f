package net.alvetra.trixnity.core.model.keys

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId

/** A public key as unpadded base64. */
sealed class KeyValue {
    abstract val value: String

    data class Curve25519KeyValue(override val value: String) : KeyValue()
    data class Ed25519KeyValue(override val value: String) : KeyValue()
}

/** Writes a [KeyValue] as its bare string. */
sealed class UnwrapKeyValueSerializer<T : KeyValue>(
    name: String,
    private val create: (String) -> T,
) : KSerializer<T> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(name, PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: T) = encoder.encodeString(value.value)
    override fun deserialize(decoder: Decoder): T = create(decoder.decodeString())

    object Curve25519KeyValueSerializer :
        UnwrapKeyValueSerializer<KeyValue.Curve25519KeyValue>("Curve25519KeyValue", KeyValue::Curve25519KeyValue)
}

/** The identity keys of a device, signed by it: `keys` and `signatures` map `algorithm:keyId` to base64. */
@Serializable
data class DeviceKeys(
    @SerialName("user_id") val userId: UserId,
    @SerialName("device_id") val deviceId: String,
    val algorithms: Set<String>,
    val keys: Map<String, String>,
    val signatures: Map<UserId, Map<String, String>> = mapOf(),
    val unsigned: UnsignedDeviceInfo? = null,
) {
    @Serializable
    data class UnsignedDeviceInfo(
        @SerialName("device_display_name") val deviceDisplayName: String? = null,
    )
}

/** A cross-signing key (master, self-signing or user-signing) of a user. */
@Serializable
data class CrossSigningKeys(
    @SerialName("user_id") val userId: UserId,
    val usage: Set<String>,
    val keys: Map<String, String>,
    val signatures: Map<UserId, Map<String, String>> = mapOf(),
)

/** A signed one-time or fallback key (`signed_curve25519`). */
@Serializable
data class SignedCurve25519Key(
    val key: String,
    val fallback: Boolean? = null,
    val signatures: Map<UserId, Map<String, String>> = mapOf(),
)

/** The backed-up keys of one room: session id → key. */
@Serializable
data class RoomKeyBackup(
    val sessions: Map<String, RoomKeyBackupData>,
)

/** One backed-up Megolm session key. */
@Serializable
data class RoomKeyBackupData(
    @SerialName("first_message_index") val firstMessageIndex: Long,
    @SerialName("forwarded_count") val forwardedCount: Long,
    @SerialName("is_verified") val isVerified: Boolean,
    @SerialName("session_data") val sessionData: EncryptedRoomKeyBackupSessionData,
)

/** `session_data` of `m.megolm_backup.v1.curve25519-aes-sha2`. */
@Serializable
data class EncryptedRoomKeyBackupSessionData(
    val ephemeral: String,
    val ciphertext: String,
    val mac: String,
)

/** The keys of a backup version per room. */
@Serializable
data class RoomsKeyBackup(
    val rooms: Map<RoomId, RoomKeyBackup> = mapOf(),
)
