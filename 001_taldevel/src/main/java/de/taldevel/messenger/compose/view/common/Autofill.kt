package de.taldevel.messenger.compose.view.common

import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillNode
import androidx.compose.ui.autofill.AutofillType
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalAutofill
import androidx.compose.ui.platform.LocalAutofillTree

fun Modifier.autofill(
    autofillTypes: Array<AutofillType>,
    onFill: (String) -> Unit
): Modifier = composed {
    // Null where no autofill service exists; focus changes then do nothing.
    val autofillService = LocalAutofill.current
    val autofillNode = AutofillNode(
        autofillTypes = autofillTypes.toList(),
        onFill = onFill
    )
    // The node must be in the tree for the service to find it and deliver values through onFill.
    LocalAutofillTree.current += autofillNode

    this
        .onGloballyPositioned {
            // Every time the size or position of your composable changes, keep the
            // position and size of the corresponding AutofillNode in sync.
            autofillNode.boundingBox = it.boundsInWindow()
        }
        .onFocusChanged { focusState ->
            // To get autofill popups, you must request autofill when focusing a field.
            //  To dismiss these autofill popups, you can cancel autofill when unfocusing a field.
            // Both need to be called on the same autofill service as the autofill node in the
            // autofill tree.
            if (autofillService != null) {
                // Gaining focus requests autofill; any other focus state cancels it.
                if (focusState.isFocused)
                    autofillService.requestAutofillForNode(autofillNode)
                else
                    autofillService.cancelAutofillForNode(autofillNode)
            }
        }
}
