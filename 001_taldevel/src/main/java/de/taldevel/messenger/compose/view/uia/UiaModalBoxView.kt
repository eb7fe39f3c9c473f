/*
 * platform contract for the modal container; UiaModalBox resolves an implementation and forwards
 * its content lambda
 */
package de.taldevel.messenger.compose.view.uia

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

interface UiaModalBoxView {
    @Composable
    fun create(
        content: @Composable (BoxScope.() -> Unit)
    )
}
