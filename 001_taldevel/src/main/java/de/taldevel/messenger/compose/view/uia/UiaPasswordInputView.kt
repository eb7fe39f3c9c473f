/*
 * platform contract for drawing the password step; UiaPasswordInput resolves an implementation and
 * calls create
 */
package de.taldevel.messenger.compose.view.uia

import androidx.compose.runtime.Composable

import de.taldevel.trixnity.messenger.viewmodel.uia.UiaStepPasswordViewModel

interface UiaPasswordInputView {
    @Composable
    fun create(
        uiaStepPasswordViewModel: UiaStepPasswordViewModel
    )
}
