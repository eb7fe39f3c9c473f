/*
 * platform contract for drawing the MSISDN step; UiaMsisdnStep resolves an implementation and
 * calls create
 */
package de.taldevel.messenger.compose.view.uia

import androidx.compose.runtime.Composable

import de.taldevel.trixnity.messenger.viewmodel.uia.UiaStepMsisdnViewModel

interface UiaMsisdnStepView {
    @Composable
    fun create(
        uiaStepMsisdnViewModel: UiaStepMsisdnViewModel
    )
}
