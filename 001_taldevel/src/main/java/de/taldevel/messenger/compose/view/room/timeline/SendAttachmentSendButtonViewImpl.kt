/*
 * Renders the circular send button for sending an attachment and connects it to
 * SendAttachmentViewModel. The button's enabled state follows the view model's sendEnabled flow,
 * and both a click and an Enter key press call send(). A weighted Spacer pushes the button to the
 * end of its row. The button requests keyboard focus when it first appears, so Enter sends without
 * the user tapping the button first.
 */
package de.taldevel.messenger.compose.view.room.timeline

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp

import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.buttonPointerModifier
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.SendAttachmentViewModel

class SendAttachmentSendButtonViewImpl : SendAttachmentSendButtonView {

    @Composable
    override fun create(sendAttachmentViewModel: SendAttachmentViewModel) {
        // The I18nView resolved from DI supplies the localized content description for the send
        // icon.
        val i18n = DI.get<I18nView>()
        // Collecting the flow as state recomposes the button whenever sendEnabled changes, and the
        // key handler reads this same value, so clicks and Enter presses follow one rule.
        val sendEnabled by sendAttachmentViewModel.sendEnabled.collectAsState()
        // remember keeps a single FocusRequester across recompositions, so the request made in the
        // LaunchedEffect targets the requester that is attached to the button.
        val focusRequester = remember { FocusRequester() }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // With fill = false the Spacer takes up to its weighted share of the free width, which
            // places the 40 dp button at the end of the row.
            Spacer(Modifier.fillMaxWidth().weight(1f, fill = false))
            Button(
                onClick = {
                    sendAttachmentViewModel.send()
                },
                modifier = Modifier.size(40.dp).buttonPointerModifier()
                    .onKeyEvent {
                        // The check on sendEnabled is needed because this key handler runs even
                        // while the Button is disabled. Only the key-down sends; returning true
                        // consumes Enter so it is not handled again elsewhere.
                        if (it.type == KeyEventType.KeyDown && it.key == Key.Enter && sendEnabled) {
                            sendAttachmentViewModel.send()
                            true
                        } else false
                    }.focusable()
                    .focusRequester(focusRequester),
                enabled = sendEnabled,
                contentPadding = PaddingValues(start = 2.dp, end = 0.dp, bottom = 0.dp, top = 0.dp),
                shape = CircleShape
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.Send,
                    contentDescription = i18n.inputAreaSend()
                )
            }
        }
        // Keyed on Unit, this effect runs once when the composable enters composition, not on
        // every recomposition, so focus is requested only on first display.
        LaunchedEffect(Unit) {
            focusRequester.requestFocus()
        }
    }
}
