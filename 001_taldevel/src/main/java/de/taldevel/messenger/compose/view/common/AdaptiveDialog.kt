/*
 * Resolves an AdaptiveDialog implementation from the Koin root scope of the DI composition local
 * and lets it render the dialog.
 */
package de.taldevel.messenger.compose.view.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

import de.taldevel.messenger.compose.view.DI

import org.koin.core.parameter.ParametersDefinition
import org.koin.core.parameter.parametersOf

interface AdaptiveDialog {
    @Composable
    fun create(onDismissRequest: () -> Unit, content: @Composable () -> Unit)
}

@Composable
fun AdaptiveDialog(onDismissRequest: () -> Unit, content: @Composable () -> Unit) {
    val di = DI.current
    val diParameters = rememberUpdatedState<ParametersDefinition?>(null)
    // The constant key resolves the implementation once per composition, and diParameters stays
    // null, so the implementation gets empty parameters.
    val adaptiveDialog = remember(null) {
        di.scopeRegistry.rootScope.get<AdaptiveDialog>(parameters = { diParameters.value?.invoke() ?: parametersOf() })
    }
    adaptiveDialog.create(onDismissRequest, content)
}
