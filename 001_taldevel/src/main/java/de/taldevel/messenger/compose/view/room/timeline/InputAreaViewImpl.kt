/*
 * Draws a room's message input area from an InputAreaViewModel. Its flows are collected as Compose
 * state, so the view recomposes whenever they change. If sending is allowed, it animates between
 * the normal composer (reply preview, attach button and text input) and a preview of inserted
 * content. If not, it shows a localized notice. The emoji picker flag is remembered here and
 * toggled by both branches, so it keeps its value when the view switches between them.
 */
package de.taldevel.messenger.compose.view.room.timeline

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.collectAsTextFieldValueState
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.components
import de.taldevel.messenger.compose.view.theme.components.ThemedSurface
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.InputAreaViewModel

class InputAreaViewImpl : InputAreaView {
    @Composable
    override fun create(inputAreaViewModel: InputAreaViewModel) {
        val koin = DI.current
        // The I18nView is fetched from Koin once and kept by remember, so recompositions do not
        // look it up again.
        val i18n = remember {
            koin.get<I18nView>()
        }
        val isReply by inputAreaViewModel.isReply.collectAsState()
        val isAllowedToSendMessages by inputAreaViewModel.isAllowedToSendMessages.collectAsState()
        val isReplace by inputAreaViewModel.isReplace.collectAsState()
        // This is local UI state and is not stored in the view model. Both onShowEmoji lambdas
        // invert this one shared value.
        val isEmojiPickerVisible = remember { mutableStateOf(false) }
        val focusRequester = remember { FocusRequester() }
        // The same focusRequester goes to InputText, so the text field state and the input field
        // use one focus target.
        val textFieldState = inputAreaViewModel.textField.collectAsTextFieldValueState(focusRequester)
        ThemedSurface(style = MaterialTheme.components.inputAreaSurface) {
            if (isAllowedToSendMessages) {
                // This flow is collected only inside the allowed branch, so it is not observed
                // while sending is forbidden.
                val isInsertedContent by inputAreaViewModel.isInsertedContent.collectAsState()
                // AnimatedContent gives each displayed content its own target value. Using that
                // value, not the outer one, keeps the leaving content unchanged during the
                // transition.
                AnimatedContent(targetState = isInsertedContent, contentAlignment = Alignment.Center) { isInsertedContent ->
                    if (!isInsertedContent) {
                        Column(verticalArrangement = Arrangement.Center) {
                            InputAreaReplyPreview(isReply, inputAreaViewModel)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Inside this branch isAllowedToSendMessages is always true.
                                InputAreaAttachButton(inputAreaViewModel, isAllowedToSendMessages)
                                InputText(
                                    inputAreaViewModel = inputAreaViewModel,
                                    isReply = isReply,
                                    sending = Loading(Loading.State.DONE),
                                    onSendMessage = { inputAreaViewModel.sendMessage() },
                                    textFieldState = textFieldState,
                                    focusRequester = focusRequester,
                                    onShowEmoji = { isEmojiPickerVisible.value = !isEmojiPickerVisible.value },
                                    isEmojiPickerVisible = isEmojiPickerVisible.value,
                                    isReplace = isReplace,
                                    onCancelReply = { inputAreaViewModel.cancelReply() },
                                )
                            }
                        }
                    } else {
                        SendPreviewContent(
                            inputAreaViewModel = inputAreaViewModel,
                            isEmojiPickerVisible = isEmojiPickerVisible.value,
                            onShowEmoji = { isEmojiPickerVisible.value = !isEmojiPickerVisible.value },
                        )
                    }
                }
            } else {
                // aspectRatio(11F) makes the height one eleventh of the full width. For example, a
                // 330dp wide area is 30dp tall.
                Box(modifier = Modifier.fillMaxWidth().aspectRatio(11F), contentAlignment = Alignment.Center) {
                    Text(i18n.inputAreaNoPermissionToSend(), style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
