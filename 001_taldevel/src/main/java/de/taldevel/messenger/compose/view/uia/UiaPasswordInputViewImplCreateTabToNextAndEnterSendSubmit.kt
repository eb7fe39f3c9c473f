package de.taldevel.messenger.compose.view.uia

import de.taldevel.trixnity.messenger.viewmodel.uia.UiaStepPasswordViewModel

/**
 * Adapts submit to a () -> Unit; every call submits, with no guard.
 */
internal class UiaPasswordInputViewImplCreateTabToNextAndEnterSendSubmit(
    private val uiaStepPasswordViewModel: UiaStepPasswordViewModel,
) : Function0<Unit> {
    override fun invoke() {
        uiaStepPasswordViewModel.submit()
    }
}
