/*
 * Holds the state of the message being written in one room and turns it into message content. Each
 * text change in textField updates isSendEnabled and the mention suggestions and, when the setting
 * allows, sends typing notifications. reply and edit set replyTo or replace, and sendMessage reads
 * them to build a plain, replying or replacing text message. After handing that content to send,
 * sendMessage resets the text, picked mentions, reply and edit, so the next message starts empty.
 * A file chosen in the dialog closes the dialog and is passed to onFile.
 */
package de.taldevel.trixnity.messenger.viewmodel.room.timeline

import de.taldevel.trixnity.messenger.MatrixMessengerSettingsHolder
import de.taldevel.trixnity.messenger.util.FileDescriptor
import de.taldevel.trixnity.messenger.viewmodel.TextFieldViewModel
import de.taldevel.trixnity.messenger.viewmodel.TextFieldViewModelImpl
import de.taldevel.trixnity.messenger.viewmodel.UserInfoElement
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementHolderViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import net.alvetra.trixnity.client.MatrixClient
import net.alvetra.trixnity.core.model.EventId
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.events.m.RelatesTo
import net.alvetra.trixnity.core.model.events.m.room.Membership
import net.alvetra.trixnity.core.model.events.m.room.Mentions
import net.alvetra.trixnity.core.model.events.m.room.RoomMessageEventContent

/**
 * Writing a message: the text, a reply to or an edit of an element, mentions of members (a word
 * starting with "@" lists them), and sending. A picked or pasted file goes to review.
 */
interface InputAreaViewModel {
    val textField: TextFieldViewModel
    val isAllowedToSendMessages: StateFlow<Boolean>
    val isSendEnabled: StateFlow<Boolean>
    val isReply: StateFlow<Boolean>
    val replyTo: StateFlow<TimelineElementHolderViewModel?>
    val isReplace: StateFlow<Boolean>
    val isInsertedContent: StateFlow<Boolean>
    val listOfMentionsLoading: StateFlow<Boolean>

    /** The members matching the word being typed when it starts with "@", else null. */
    val listOfMentions: StateFlow<List<UserInfoElement>?>
    val showAttachmentSelectDialog: StateFlow<Boolean>
    fun selectMention(userId: UserId)
    fun sendMessage()
    fun cancelReply()
    fun cancelReplace()
    fun openAttachmentSelectDialog()
    fun closeAttachmentDialog()
    fun onAttachmentFileSelect(file: FileDescriptor)
}

class InputAreaViewModelImpl(
    private val coroutineScope: CoroutineScope,
    private val client: MatrixClient,
    private val roomId: RoomId,
    private val settings: MatrixMessengerSettingsHolder,
    private val send: (RoomMessageEventContent) -> Unit,
    private val onFile: (FileDescriptor) -> Unit,
) : InputAreaViewModel {
    override val textField = TextFieldViewModelImpl()
    /**
     * Starts as true until the client answers whether the own user may send m.room.message events
     * here, so the input is not blocked before that answer.
     */
    override val isAllowedToSendMessages = client.user.canSendEvent(roomId, "m.room.message")
        .stateIn(coroutineScope, SharingStarted.Eagerly, true)
    /**
     * Whitespace-only text keeps sending off; sendMessage trims and checks again.
     */
    override val isSendEnabled = textField.map { it.text.isNotBlank() }.stateIn(coroutineScope, SharingStarted.Eagerly, false)
    override val replyTo = MutableStateFlow<TimelineElementHolderViewModel?>(null)
    override val isReply = replyTo.map { it != null }.stateIn(coroutineScope, SharingStarted.Eagerly, false)
    /**
     * The event id of the message being edited, or null while writing a new message.
     */
    private val replace = MutableStateFlow<EventId?>(null)
    override val isReplace = replace.map { it != null }.stateIn(coroutineScope, SharingStarted.Eagerly, false)
    override val isInsertedContent = MutableStateFlow(false)
    override val listOfMentionsLoading = MutableStateFlow(false)
    private val mentionWord get() = textField.value.text.substringAfterLast(' ').substringAfterLast('\n')
    /**
     * Recomputed on each text change and each change of the room's users. The result is null when
     * the last word does not start with "@", so an empty list means the word matched nobody. A
     * lone "@" leaves an empty search word, which every name contains, so every joined member
     * except the own user is listed.
     */
    override val listOfMentions = combine(textField, client.user.getAll(roomId)) { _, users ->
        val word = mentionWord.takeIf { it.startsWith("@") }?.drop(1) ?: return@combine null
        users.filter {
            // Only joined members other than the own account qualify, matched by display name or
            // full id, ignoring case.
            it.userId != client.userId && it.membership == Membership.JOIN &&
                (it.name.contains(word, ignoreCase = true) || it.userId.full.contains(word, ignoreCase = true))
        }.map { UserInfoElement(it.name, it.userId) }
    }.stateIn(coroutineScope, SharingStarted.Eagerly, null)
    override val showAttachmentSelectDialog = MutableStateFlow(false)
    /** The members picked from the suggestions, by id, with the name put into the text. */
    private val mentions = mutableMapOf<UserId, String>()

    init {
        coroutineScope.launch {
            // Sends typing true when the text goes from empty to non-empty and false on the way
            // back. drop(1) skips the starting empty value, so opening the room sends nothing, and
            // distinctUntilChanged stops each keystroke from sending again. The setting is read at
            // each change.
            textField.map { it.text.isNotEmpty() }.distinctUntilChanged().drop(1).collect {
                if (settings.value.base.sendTypingNotifications) client.room.setTyping(roomId, it)
            }
        }
    }

    override fun selectMention(userId: UserId) {
        // Only a member in the current suggestions can be picked; any other id leaves everything
        // unchanged.
        val name = listOfMentions.value?.find { it.userId == userId }?.name ?: return
        mentions[userId] = name
        // Replaces the typed word with the name and a space and puts the cursor at the end; with
        // mentionWord "@al" (3 chars), "hi @al" and the name "Alice" give "hi Alice ".
        val text = textField.value.text.dropLast(mentionWord.length) + "$name "
        textField.update(text, text.length..text.length)
    }

    override fun sendMessage() {
        val text = textField.value.text.trim()
        if (text.isEmpty()) return
        val replaced = replace.value
        val reply = replyTo.value?.let { RelatesTo(replyTo = RelatesTo.ReplyTo(EventId(it.key))) }
        // Only picked members whose name still appears in the sent text become mentions; if none
        // remain the value is null rather than an empty set.
        val mentioned = mentions.filterValues { it in text }.keys.takeIf { it.isNotEmpty() }?.let(::Mentions)
        // An edit sends the body prefixed with "* ", related to the edited event by REPLACE, with
        // the new text and mentions in newContent; it carries no reply relation.
        send(
            if (replaced == null) RoomMessageEventContent.Text(text, relatesTo = reply, mentions = mentioned)
            else RoomMessageEventContent.Text(
                "* $text", relatesTo = RelatesTo(RelatesTo.REPLACE, replaced), newContent = RoomMessageEventContent.Text(text, mentions = mentioned),
            )
        )
        // Cleared after every send so earlier picks do not carry into the next message.
        mentions.clear()
        textField.update("")
        replyTo.value = null
        replace.value = null
    }

    /** Answers [holder] with the next message. */
    fun reply(holder: TimelineElementHolderViewModel) {
        // Reply and edit exclude each other: starting one clears the other.
        replace.value = null
        replyTo.value = holder
    }

    /** Edits the message [eventId] whose text is [body]. */
    fun edit(eventId: EventId, body: String) {
        replyTo.value = null
        replace.value = eventId
        // Loads the old text into the field with the cursor at its end.
        textField.update(body, body.length..body.length)
    }

    override fun cancelReply() {
        replyTo.value = null
    }

    override fun cancelReplace() {
        replace.value = null
        // Also clears the text, since it held the edited message's body; cancelReply keeps the
        // text.
        textField.update("")
    }

    override fun openAttachmentSelectDialog() {
        showAttachmentSelectDialog.value = true
    }

    override fun closeAttachmentDialog() {
        showAttachmentSelectDialog.value = false
    }

    override fun onAttachmentFileSelect(file: FileDescriptor) {
        closeAttachmentDialog()
        onFile(file)
    }
}
