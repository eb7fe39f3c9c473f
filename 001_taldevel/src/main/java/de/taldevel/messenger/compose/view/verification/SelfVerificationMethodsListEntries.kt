/*
 * Models the entries a self-verification choice list can hold: resetting the recovery key,
 * proceeding without verification, or one concrete SelfVerificationMethod.
 */
package de.taldevel.messenger.compose.view.verification

import net.alvetra.trixnity.client.verification.SelfVerificationMethod

sealed class SelfVerificationMethodsListEntries {
    data object SelectResetRecoveryKey : SelfVerificationMethodsListEntries()
    data object SelectProceedWithoutVerification : SelfVerificationMethodsListEntries()
    /**
     * Only this case carries data. Two such entries are equal when their wrapped methods are
     * equal.
     */
    data class SelectSelfVerificationMethod(val method: SelfVerificationMethod) :
        SelfVerificationMethodsListEntries()
}
