/*
 * Builds the message input area of a room timeline in Compose. It has a mention picker, the text
 * field and the edit, send, emoji and attachment buttons. All of these read one InputAreaViewModel
 * through its collected flows and call its methods when the user acts. InputArea passes the view
 * model to an InputAreaView taken from the DI root scope, which decides how the pieces are laid
 * out. The text lives in a MutableState<TextFieldValue> owned by the caller. Key handling rewrites
 * that state directly for Shift+Enter newlines, while Enter and Ctrl/Cmd+V go to the view model.
 */
package de.taldevel.messenger.compose.view.room.timeline

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.Tooltip
import de.taldevel.messenger.compose.view.VerticalScrollbar
import de.taldevel.messenger.compose.view.buttonPointerModifier
import de.taldevel.messenger.compose.view.isFocused
import de.taldevel.messenger.compose.view.isMobile
import de.taldevel.messenger.compose.view.platform
import de.taldevel.messenger.compose.view.rootScope
import de.taldevel.messenger.compose.view.common.Avatar
import de.taldevel.messenger.compose.view.common.ErrorDialog
import de.taldevel.messenger.compose.view.common.FilePickerType
import de.taldevel.messenger.compose.view.common.LoadingSpinner
import de.taldevel.messenger.compose.view.files.EmptyFileListException
import de.taldevel.messenger.compose.view.files.LoadFileDialog
import de.taldevel.messenger.compose.view.files.NotPasteableException
import de.taldevel.messenger.compose.view.files.filterFilePickerOptionsByAvailability
import de.taldevel.messenger.compose.view.files.getClipboardFile
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.components
import de.taldevel.messenger.compose.view.theme.components.InputAreaStyle
import de.taldevel.messenger.compose.view.theme.components.ThemedIconButton
import de.taldevel.messenger.compose.view.theme.components.ThemedIconToggleButton
import de.taldevel.trixnity.messenger.MatrixMessengerConfiguration
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.InputAreaViewModel
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import okio.FileSystem

// Replaces the current selection with the insertion and places the cursor behind it.
internal fun TextFieldValue.insert(insertion: String): TextFieldValue {
    // With a collapsed cursor, inserting "\n" into "ab" at 1 gives "a" + "\n" + "b" = "a\nb".
    // A selection made backwards has its start behind its end, so its min and max bound it.
    val newText = text.substring(0, selection.min) + insertion + text.substring(selection.max)
    // The cursor goes to 1 + 1 = 2, right after the newline.
    val newSelection = TextRange(selection.min + insertion.length)
    return TextFieldValue(newText, newSelection)
}

@Composable
fun InputArea(
    inputAreaViewModel: InputAreaViewModel,
) {
    // remember keeps one InputAreaView across recompositions. create still runs on every
    // recomposition, with whichever view model is passed in at that time.
    val di = DI.current
    val inputAreaViewComponent = remember { di.rootScope.get<InputAreaView>() }
    inputAreaViewComponent.create(inputAreaViewModel)
}

@Composable
fun UserSelector(
    inputAreaViewModel: InputAreaViewModel,
    focusRequester: FocusRequester,
) {
    // Both values are collected as Compose state, so the picker recomposes whenever the loading
    // flag or the mention list changes in the view model.
    val isMentionsLoading = inputAreaViewModel.listOfMentionsLoading.collectAsState().value
    val listOfMentions = inputAreaViewModel.listOfMentions.collectAsState().value
    val scrollState = androidx.compose.foundation.rememberScrollState()

    // The picker shows while loading even if the list is still null. A non-null but empty list
    // also shows the box, just with no rows in it.
    if (listOfMentions != null || isMentionsLoading) {
        Box(
            modifier = Modifier
                .padding(horizontal = 20.dp, vertical = 10.dp)
                .heightIn(max = 150.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            if (isMentionsLoading) {
                // The spinner's minimum height of 150 dp matches the box's maximum height, so the
                // loading state takes the full picker height.
                LoadingSpinner(modifier = Modifier.heightIn(min = 150.dp))
            } else {
                Column(
                    modifier = Modifier.verticalScroll(scrollState).fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // orEmpty only satisfies the nullable type here, because the outer condition
                    // with loading false already means the list is non-null.
                    listOfMentions.orEmpty().forEach { mention ->
                        val image = mention.image?.collectAsState(null)?.value
                        // Clicking a row hands the user id to the view model and then requests
                        // focus back, so the user can keep typing in the text field.
                        Row(
                            modifier = Modifier.clickable {
                                inputAreaViewModel.selectMention(mention.userId)
                                focusRequester.requestFocus()
                            }.buttonPointerModifier().padding(vertical = 5.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Avatar(
                                image = image,
                                initials = mention.initials,
                                size = 28.dp,
                            )
                            Spacer(Modifier.size(5.dp))
                            Text(
                                mention.name,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            Text(
                                " (" + mention.userId.full + ")",
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
                // The scrollbar shares scrollState with the Column and is aligned to the right
                // edge of the Box, drawn over the list rather than beside it.
                VerticalScrollbar(
                    modifier = Modifier.align(Alignment.CenterEnd),
                    scrollState = scrollState,
                )
            }
        }
    }
}

@Composable
fun RowScope.InputAreaTextField(
    inputAreaViewModel: InputAreaViewModel,
    textField: MutableState<TextFieldValue>,
    focusRequester: FocusRequester,
    style: InputAreaStyle = MaterialTheme.components.inputArea,
) {
    // The platform is read once here, and the key handler lambda below uses this captured value.
    val platformType = platform.current
    val di = DI.current
    val i18n = remember { di.rootScope.get<I18nView>() }
    // getOrNull allows a setup with no FileSystem. In that case pasting never looks for a file and
    // falls back to a normal text paste.
    val fileSystem = remember { di.rootScope.getOrNull<FileSystem>() }
    val interactionSource = remember { MutableInteractionSource() }
    // Holds the most recent paste failure. While it is non-null the ErrorDialog is shown, and
    // dismissing the dialog resets it to null.
    val showUploadError = remember { mutableStateOf<Throwable?>(null) }
    // This size limit is passed to getClipboardFile when a paste is handled.
    val maxMediaSizeInMemory = DI.current.rootScope.get<MatrixMessengerConfiguration>().maxMediaSizeInMemory

    // On non-mobile platforms the field takes focus 500 ms after this composable enters
    // composition. LaunchedEffect(Unit) runs this only once while it stays composed.
    if (!isMobile(platform.current)) {
        LaunchedEffect(Unit) {
            delay(500.milliseconds)
            focusRequester.requestFocus()
        }
    }

    // As a RowScope extension, weight(1f) gives the field all the row width the buttons leave
    // free.
    Box(modifier = Modifier.fillMaxWidth().weight(1f, fill = true), contentAlignment = Alignment.TopStart) {
        // NotPasteableException and EmptyFileListException get their own messages. Any other
        // Throwable shows the generic upload error.
        if (showUploadError.value != null) {
            ErrorDialog(
                errorMessage =
                    when (showUploadError.value) {
                        is NotPasteableException -> i18n.uploadFileErrorNotPasteable()
                        is EmptyFileListException -> i18n.uploadFileErrorFileListEmpty()
                        else -> i18n.uploadFileErrorUnknown()
                    },
                dismissAction = {
                    showUploadError.value = null
                },
                title = i18n.uploadFileErrorTitle(),
            )
        }
        // onPreviewKeyEvent sees each key before the text field handles it. Returning true
        // consumes the key, and returning false lets the field process it as usual.
        BasicTextField(
            value = textField.value,
            onValueChange = {
                textField.value = it
            },
            modifier = Modifier
                .focusRequester(focusRequester)
                .fillMaxWidth()
                .onPreviewKeyEvent {
                    // Only KeyDown is handled. Every KeyUp returns false and passes through
                    // unchanged.
                    if (it.type == KeyEventType.KeyDown) {
                        // Shift+Enter is checked before plain Enter, so on desktop it inserts a
                        // newline instead of sending. insert replaces any selection and puts the
                        // cursor after the newline.
                        if (it.isShiftPressed && it.key == Key.Enter) {
                            textField.value = textField.value.insert("\n")
                            true
                        } else if (it.key == Key.Enter && !isMobile(platformType)) {
                            // Plain Enter sends only on non-mobile platforms. On mobile it reaches
                            // the final else, returns false, and the field inserts the line break
                            // itself.
                            inputAreaViewModel.sendMessage()
                            true
                        } else if ((it.isCtrlPressed || it.isMetaPressed) && it.key == Key.V) {
                            // Ctrl or Meta with V first tries to read a file from the clipboard.
                            // The result is null when no FileSystem was resolved.
                            val clipboardFile = fileSystem?.let { fileSystem ->
                                getClipboardFile(fileSystem, maxMediaSizeInMemory, di)
                            }
                            // The Result yields its content only on success. Both a failure and a
                            // missing FileSystem lead into the null branch.
                            val clipboardFileContent = clipboardFile?.getOrNull()
                            if (clipboardFileContent == null) {
                                // Records the failure for the dialog. Returning false lets the
                                // field still perform its own text paste. With no FileSystem,
                                // exceptionOrNull is never called, null is stored and no dialog
                                // appears.
                                showUploadError.value = clipboardFile?.exceptionOrNull()
                                false
                            } else {
                                // A clipboard file becomes an attachment through the view model.
                                // Returning true stops the field from also pasting it as text.
                                inputAreaViewModel.onAttachmentFileSelect(clipboardFileContent)
                                true
                            }
                        } else {
                            false
                        }
                    } else {
                        false
                    }
                },
            textStyle = style.textStyle.copy(color = style.textColor(enabled = true, isError = false, isFocused = isFocused.current)),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            maxLines = 6,
            interactionSource = interactionSource,
            cursorBrush = SolidColor(style.colors.cursorColor),
            decorationBox = { innerTextField ->
                OutlinedTextFieldDefaults.DecorationBox(
                    value = textField.value.text,
                    innerTextField = innerTextField,
                    enabled = true,
                    singleLine = false,
                    visualTransformation = VisualTransformation.None,
                    interactionSource = interactionSource,
                    placeholder = { inputAreaTextFieldPlaceholder(i18n, style) },
                    colors = style.colors,
                    contentPadding = style.contentPadding,
                )
            },
        )
    }
}

@Composable
fun EditButton(
    inputAreaViewModel: InputAreaViewModel,
) {
    val di = DI.current
    val i18n = remember { di.rootScope.get<I18nView>() }

    Tooltip(
        tooltip = {
            Text(i18n.inputAreaSend())
        },
    ) {
        // Clicking calls cancelReplace on the view model.
        ThemedIconButton(
            onClick = { inputAreaViewModel.cancelReplace() },
            style = MaterialTheme.components.primaryIconButton,
        ) {
            IconCancel()
        }
    }
}

@Composable
fun SendButton(
    inputAreaViewModel: InputAreaViewModel,
) {
    val di = DI.current
    val i18n = remember { di.rootScope.get<I18nView>() }

    // The button fades in and out with isSendEnabled. It is only part of the layout while sending
    // is enabled.
    AnimatedVisibility(
        inputAreaViewModel.isSendEnabled.collectAsState().value,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        Tooltip(
            tooltip = {
                Text(i18n.inputAreaSend())
            },
        ) {
            val style = MaterialTheme.components.sendButton
            ThemedIconButton(
                onClick = { inputAreaViewModel.sendMessage() },
                style = style,
            ) {
                IconSend()
            }
        }
    }
}

@Composable
fun EmojiButton(emojisOpen: MutableState<Boolean>) {
    val di = DI.current
    val i18n = remember { di.rootScope.get<I18nView>() }

    Tooltip(
        tooltip = {
            Text(i18n.inputAreaEmojis())
        },
    ) {
        val style = MaterialTheme.components.commonIconButton
        // The checked state mirrors the caller's flag, and each toggle flips that shared flag.
        ThemedIconToggleButton(
            checked = emojisOpen.value,
            onCheckedChange = { emojisOpen.value = !emojisOpen.value },
            style = style,
        ) {
            IconEmoji()
        }
    }
}

@Composable
fun AttachmentButton(
    inputAreaViewModel: InputAreaViewModel,
) {
    val di = DI.current
    val i18n = remember { di.rootScope.get<I18nView>() }

    val showAttachmentSelectDialog = inputAreaViewModel.showAttachmentSelectDialog.collectAsState().value
    val isSendEnabled = inputAreaViewModel.isSendEnabled.collectAsState().value
    // The dialog shows while the view model's flag is set. Selecting a file goes to
    // onAttachmentFileSelect, and closing goes to closeAttachmentDialog.
    if (showAttachmentSelectDialog) {
        LoadFileDialog(
            types = filterFilePickerOptionsByAvailability(
                FilePickerType.ATTACHMENT_FILE,
                FilePickerType.IMAGE_AND_VIDEO_FILE,
                FilePickerType.PHOTO_CAPTURE,
                FilePickerType.VIDEO_CAPTURE,
            ),
            fileSelect = inputAreaViewModel::onAttachmentFileSelect,
            close = inputAreaViewModel::closeAttachmentDialog,
        )
    }
    // The visibility is the inverse of the flag SendButton uses. For a given flag value, the
    // attachment button shows exactly when the send button is hidden.
    AnimatedVisibility(
        visible = !isSendEnabled,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        Tooltip(
            tooltip = {
                Text(i18n.inputAreaAttachmentButton())
            },
        ) {
            val style = MaterialTheme.components.commonIconButton
            // onCheckedChange ignores the new value it is given. It branches on the collected flag
            // instead, closing an open dialog or opening a closed one.
            ThemedIconToggleButton(
                checked = showAttachmentSelectDialog,
                onCheckedChange = {
                    if (showAttachmentSelectDialog) {
                        inputAreaViewModel.closeAttachmentDialog()
                    } else {
                        inputAreaViewModel.openAttachmentSelectDialog()
                    }
                },
                style = style,
            ) {
                IconAttachFile()
            }
        }
    }
}
