package net.alvetra.trixnity.client.key

/** How far a user's keys are trusted. */
sealed interface UserTrustLevel {
    /** The user's keys are not known yet. */
    data object Unknown : UserTrustLevel

    /** The user has cross-signing keys; [verified] when this account verified their master key. */
    data class CrossSigned(val verified: Boolean) : UserTrustLevel

    /** The user has devices but no cross-signing keys. */
    data object NotCrossSigned : UserTrustLevel

    /** One of the user's keys is blocked. */
    data object Blocked : UserTrustLevel
}
