/*
 * A row scope that also shares a mutable current step id and neighbouring step ids.
 */
package de.taldevel.messenger.compose.view.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState

interface CustomButtonScope : RowScope {
    val currentStepId: MutableState<String>
    val nextStep: String
    val previousStep: String
}
