package net.alvetra.trixnity.client.verification

/** A way to verify this device for its own account. */
sealed interface SelfVerificationMethod {
    /** Interactive verification with another verified device of the account. */
    data class CrossSignedDeviceVerification(val deviceIds: Set<String>) : SelfVerificationMethod

    /** The recovery key of the secret storage. */
    data class AesHmacSha2RecoveryKey(val keyId: String) : SelfVerificationMethod

    /** The passphrase of the secret storage. */
    data class AesHmacSha2RecoveryKeyWithPbkdf2Passphrase(val keyId: String) : SelfVerificationMethod
}
