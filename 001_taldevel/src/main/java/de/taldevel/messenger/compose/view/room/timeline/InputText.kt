/*
 * Builds the message input area from one InputAreaViewModel: a preview of the message being
 * answered, an attach button that depends on permission, and the text row with mention
 * suggestions, the field, an emoji popup and the send controls. The caller owns the text field
 * state, the focus requester and the emoji-picker visibility and passes them in, so the emoji
 * popup writes into the same TextFieldValue the field shows. Loading decides whether the row ends
 * in a spinner or the send button.
 */
package de.taldevel.messenger.compose.view.room.timeline

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import de.taldevel.messenger.compose.view.common.EmojiPopup
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.room.timeline.element.TimelineElementViewSelector
import de.taldevel.messenger.compose.view.theme.components.InputAreaStyle
import de.taldevel.messenger.compose.view.theme.components.ThemedIconButton
import de.taldevel.messenger.compose.view.theme.components.ThemedIconToggleButton
import de.taldevel.messenger.compose.view.theme.messengerDpConstants
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.InputAreaViewModel

/** Whether something is on its way. */
data class Loading(val state: State) {
    /**
     * LOADING makes InputText show a spinner instead of the send button; DONE shows the button.
     */
    enum class State { LOADING, DONE }
}

/** The message being answered, above the text field. */
@Composable
fun InputAreaReplyPreview(isReply: Boolean, inputAreaViewModel: InputAreaViewModel) {
    val holder = inputAreaViewModel.replyTo.collectAsState().value
    val element = holder?.element?.collectAsState()?.value
    // The reply holder and its element are both flows, and nothing is drawn unless isReply is set
    // and both have a value, so a reply whose element is still loading has no preview yet.
    if (isReply && holder != null && element != null) Box(Modifier.padding(MaterialTheme.messengerDpConstants.small)) {
        get<TimelineElementViewSelector>().createReplyInSendMessage(holder, element)
    }
}

@Composable
fun InputAreaAttachButton(inputAreaViewModel: InputAreaViewModel, isAllowedToSendMessages: Boolean) {
    // Without permission to send, the button is left out entirely rather than shown disabled.
    if (isAllowedToSendMessages) AttachmentButton(inputAreaViewModel)
}

/**
 * The text row: the members to mention above the field, the field, the emoji picker, cancelling a
 * reply or an edit, and sending.
 */
@Composable
fun RowScope.InputText(
    inputAreaViewModel: InputAreaViewModel,
    isReply: Boolean,
    sending: Loading,
    onSendMessage: () -> Unit,
    textFieldState: MutableState<TextFieldValue>,
    focusRequester: FocusRequester,
    onShowEmoji: () -> Unit,
    isEmojiPickerVisible: Boolean,
    isReplace: Boolean,
    onCancelReply: () -> Unit,
) {
    Column(Modifier.weight(1f)) {
        UserSelector(inputAreaViewModel, focusRequester)
        Row(verticalAlignment = Alignment.CenterVertically) {
            InputAreaTextField(inputAreaViewModel, textFieldState, focusRequester)
            Box {
                ThemedIconToggleButton(isEmojiPickerVisible, { onShowEmoji() }) { IconEmoji() }
                EmojiPopup(isEmojiPickerVisible, onShowEmoji, {
                    // The picked emoji goes into the shared field state, and then onShowEmoji, the
                    // toggle button's own callback, is called again to close the picker after each
                    // pick.
                    textFieldState.value = textFieldState.value.insert(it)
                    onShowEmoji()
                })
            }
            if (isReply) ThemedIconButton(onCancelReply) { IconCancel() }
            // While editing, the edit button is added, and the send button or spinner still
            // follows it.
            if (isReplace) EditButton(inputAreaViewModel)
            // While sending is LOADING the send button is replaced, so no second send can start
            // from here until the state is DONE again.
            if (sending.state == Loading.State.LOADING) CircularProgressIndicator() else SendButton(inputAreaViewModel)
        }
    }
}

/**
 * The icons take their content descriptions from I18nView, so each action is announced in the
 * user's language.
 */
@Composable
fun IconSend() = Icon(Icons.AutoMirrored.Filled.Send, get<I18nView>().inputAreaSend())

@Composable
fun IconCancel() = Icon(Icons.Default.Close, get<I18nView>().commonCancel())

@Composable
fun IconEmoji() = Icon(Icons.Outlined.EmojiEmotions, get<I18nView>().inputAreaEmojis())

@Composable
fun IconAttachFile() = Icon(Icons.Default.AttachFile, get<I18nView>().inputAreaAttachmentButton())

@Composable
fun inputAreaTextFieldPlaceholder(i18n: I18nView, style: InputAreaStyle) =
    Text(i18n.inputAreaPlaceholder(), style = style.textStyle)
