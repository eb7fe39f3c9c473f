/*
 * Builds a modifier that catches key presses before the text field sees them. Tab and Shift+Tab
 * move focus, and Enter calls onEnter when canEnter allows it.
 */
package de.taldevel.messenger.compose.view.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager

@Composable
fun TabInTextField(canEnter: Boolean, onEnter: () -> Unit): Modifier {
    val focusManager = LocalFocusManager.current
    return Modifier.onPreviewKeyEvent {
        var keyEventHandled = false
        when {
            // This branch must come before the plain Tab branch, since that one also matches a Tab
            // pressed with Shift.
            it.type == KeyEventType.KeyDown && it.key == Key.Tab && it.isShiftPressed -> {
                focusManager.moveFocus(FocusDirection.Previous)
                keyEventHandled = true
            }

            it.type == KeyEventType.KeyDown && it.key == Key.Tab -> {
                focusManager.moveFocus(FocusDirection.Next)
                keyEventHandled = true
            }

            it.type == KeyEventType.KeyDown && it.key == Key.Enter -> {
                if (canEnter) onEnter()
                // Enter is consumed even when canEnter is false, so the field never receives a
                // line break.
                keyEventHandled = true
            }
        }
        // Returning true stops the event from reaching the field. Key-up events and all other keys
        // return false and pass through.
        keyEventHandled
    }
}
