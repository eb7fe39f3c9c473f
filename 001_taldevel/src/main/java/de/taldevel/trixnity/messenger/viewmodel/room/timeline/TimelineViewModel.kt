/*
 * Builds the view of one open room from the client's timeline, read receipts, member names and a
 * local outbox of sent messages not yet seen in the timeline. elementsOf turns these into holders.
 * It keeps one Holder per event id across recomputations and rebuilds its element only when the
 * content, the latest edit or the sender's name changes. Edits and reactions are folded into the
 * events they relate to. Input-area and attachment sends both go through send, and each non-edit
 * gets an outbox entry until its event id shows up in the timeline. The init loop reads viewState
 * from the UI to mark the newest event read and to load older events.
 */
package de.taldevel.trixnity.messenger.viewmodel.room.timeline

import com.arkivanov.decompose.router.stack.ChildStack
import com.arkivanov.decompose.router.stack.StackNavigation
import com.arkivanov.decompose.router.stack.childStack
import com.arkivanov.decompose.value.Value
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.MatrixMessengerSettingsHolder
import de.taldevel.trixnity.messenger.util.FileDescriptor
import de.taldevel.trixnity.messenger.util.SharedContent
import de.taldevel.trixnity.messenger.util.replaceAll
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContextImpl
import de.taldevel.trixnity.messenger.viewmodel.UserInfoElement
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContext
import de.taldevel.trixnity.messenger.viewmodel.childViewModelContext
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.EncryptedErrorTimelineElementViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.EncryptedWaitTimelineElementViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.OutboxElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.RedactedTimelineElementViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.message.RoomMessageTimelineElementViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.message.RoomMessageTimelineElementViewModel.FileBased
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.message.RoomMessageTimelineElementViewModel.TextBased
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.state.EncryptionStateTimelineElementViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.state.HistoryVisibilityStateTimelineElementViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.state.NameStateTimelineElementViewModel
import de.taldevel.trixnity.messenger.viewmodel.util.EventReactions
import de.taldevel.trixnity.messenger.viewmodel.verification.VerificationRequestViewModelImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import net.alvetra.trixnity.client.MatrixClient
import net.alvetra.trixnity.client.crypto.DecryptionException
import net.alvetra.trixnity.client.key.UserTrustLevel
import net.alvetra.trixnity.client.room.TimelineEvent
import net.alvetra.trixnity.core.model.EventId
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.events.RedactedEventContent
import net.alvetra.trixnity.core.model.events.UnknownEventContent
import net.alvetra.trixnity.core.model.events.m.ReactionEventContent
import net.alvetra.trixnity.core.model.events.m.RelatesTo
import net.alvetra.trixnity.core.model.events.m.room.EncryptionEventContent
import net.alvetra.trixnity.core.model.events.m.room.HistoryVisibilityEventContent
import net.alvetra.trixnity.core.model.events.m.room.NameEventContent
import net.alvetra.trixnity.core.model.events.m.room.RoomMessageEventContent

/**
 * An open room: its header, its timeline with the newest element first in [elements], who is typing,
 * and the input area. The UI reports what it shows through [viewState]; older events are loaded while
 * the oldest element is visible and the newest is marked as read while it is visible.
 */
interface TimelineViewModel {
    val roomHeaderViewModel: RoomHeaderViewModel
    val inputAreaViewModel: InputAreaViewModel
    val sendAttachmentStack: Value<ChildStack<*, Wrapper>>
    val elements: StateFlow<List<BaseTimelineElementHolderViewModel>>

    /** Keys of elements to scroll to. */
    val scrollTo: Flow<String?>
    val viewState: MutableStateFlow<ViewState?>

    /** The names of the other members who are typing. */
    val usersTyping: StateFlow<List<String>>
    fun scrollToEnd()

    data class ViewState(
        val firstVisibleElementId: String,
        val lastVisibleElementId: String,
        val newestElementId: String,
        val oldestElementId: String,
        val hasFocus: Boolean,
    )

    sealed interface Wrapper {
        class View(val viewModel: SendAttachmentViewModel) : Wrapper
        data object None : Wrapper
    }
}

class TimelineViewModelImpl(
    viewModelContext: ViewModelContext,
    private val userId: UserId,
    private val roomId: RoomId,
    private val onShare: (SharedContent) -> Unit,
    onBack: () -> Unit,
    private val onShowDetails: (TimelineElementHolderViewModel) -> Unit,
    onShowSettings: () -> Unit,
) : TimelineViewModel, ViewModelContext by viewModelContext {
    /**
     * getValue throws when the messenger has no client for userId, so the view model needs that
     * account to be present.
     */
    private val client = matrixMessenger.clients.value.getValue(userId)
    private val i18n = di.get<I18nView>()
    private val settings = di.get<MatrixMessengerSettingsHolder>()
    /**
     * Holders live per event id as long as the view model, so the UI keeps the same objects and
     * replies can link to holders of earlier events.
     */
    private val holders = mutableMapOf<EventId, Holder>()
    /**
     * One verification view model per request event, made once and reused on every recomputation.
     */
    private val verificationRequests = mutableMapOf<EventId, VerificationRequestViewModelImpl>()
    /**
     * Each pending outgoing message mapped to its event id, null until the send succeeds.
     */
    private val outbox = MutableStateFlow(mapOf<OutboxHolder, EventId?>())
    /**
     * A buffer of one lets tryEmit from non-suspending calls hand a scroll target to a collector
     * that is still busy.
     */
    private val _scrollTo = MutableSharedFlow<String?>(extraBufferCapacity = 1)
    /**
     * User id to display name for this room, empty until the first load.
     */
    private val names = client.user.getAll(roomId).map { users -> users.associate { it.userId to it.name } }
        .stateIn(coroutineScope, SharingStarted.Eagerly, mapOf())

    override val roomHeaderViewModel = RoomHeaderViewModelImpl(coroutineScope, client, roomId, onBack, onShowSettings)
    /** The file under review, or none; told apart by identity. */
    private class Attachment(val file: FileDescriptor? = null)

    private val attachment = StackNavigation<Attachment>()
    /**
     * A picked file replaces the attachment stack with that file, which opens its review.
     */
    override val inputAreaViewModel = InputAreaViewModelImpl(coroutineScope, client, roomId, settings, ::send) {
        attachment.replaceAll(Attachment(it))
    }
    override val sendAttachmentStack: Value<ChildStack<*, TimelineViewModel.Wrapper>> = childStack(
        source = attachment,
        serializer = null,
        initialConfiguration = Attachment(),
        key = "sendAttachment",
    ) { config, componentContext ->
        val file = config.file ?: return@childStack TimelineViewModel.Wrapper.None
        TimelineViewModel.Wrapper.View(
            SendAttachmentViewModelImpl(ViewModelContextImpl(componentContext, di), client, file, ::send) {
                // Sending or cancelling the review goes back to the empty config, which closes it.
                attachment.replaceAll(Attachment())
            }
        )
    }
    override val scrollTo: Flow<String?> = _scrollTo
    override val viewState = MutableStateFlow<TimelineViewModel.ViewState?>(null)
    /**
     * Recomputed whenever the timeline, this room's receipts, the names or the outbox change.
     */
    override val elements = combine(
        client.room.getTimeline(roomId), client.room.receipts.map { it[roomId].orEmpty() }, names, outbox, ::elementsOf,
    ) // while nothing of the loaded part shows (e.g. only member events), the view has no range to report
        .onEach { if (it.isEmpty()) client.room.loadBefore(roomId) }
        .stateIn(coroutineScope, SharingStarted.Eagerly, listOf())
    /**
     * Drops the own user; a user with no known name shows as the full id.
     */
    override val usersTyping = combine(client.room.typing, names) { typing, names ->
        typing[roomId].orEmpty().filter { it != userId }.map { names[it] ?: it.full }
    }.stateIn(coroutineScope, SharingStarted.Eagerly, listOf())

    init {
        coroutineScope.launch {
            // The newest event already marked, so later view updates do not mark it again.
            var read: String? = null
            viewState.filterNotNull().collect { state ->
                val newest = state.newestElementId
                // Marks only while the view has focus and the newest element is on screen. The "$"
                // check skips outbox keys, which start with "outbox-" while Matrix event ids start
                // with "$".
                if (state.hasFocus && state.lastVisibleElementId == newest && newest != read && newest.startsWith("$")) {
                    read = newest
                    // without read receipts for others, the read is marked by a private receipt
                    if (settings.value.base.sendReadReceipts) client.room.markAsRead(roomId, EventId(newest))
                    else client.api.rooms.setReadMarkers(roomId, EventId(newest), privateRead = EventId(newest))
                }
                // Runs on every view update in which the oldest loaded element is visible, each
                // time asking for older events.
                if (state.firstVisibleElementId == state.oldestElementId) client.room.loadBefore(roomId)
            }
        }
    }

    override fun scrollToEnd() {
        // elements is newest first, so its first key is the newest element.
        elements.value.firstOrNull()?.let { _scrollTo.tryEmit(it.key) }
    }

    private fun send(content: RoomMessageEventContent) {
        // Edits get no outbox entry; they show by changing the edited message once their event
        // arrives.
        val pending = if (content.relatesTo?.relationType == RelatesTo.REPLACE) null
        else OutboxHolder(messageOf(content)).also { holder -> outbox.update { it + (holder to null) } }
        coroutineScope.launch {
            client.room.sendMessage(roomId, content)
                .onSuccess { eventId -> if (pending != null) outbox.update { it + (pending to eventId) } }
                .onFailure { pending?.sendError?.value = it.message ?: i18n.anErrorHasOccurred() }
        }
    }

    private fun elementsOf(
        events: List<TimelineEvent>,
        receipts: Map<UserId, EventId>,
        names: Map<UserId, String>,
        outbox: Map<OutboxHolder, EventId?>,
    ): List<BaseTimelineElementHolderViewModel> {
        // Position of each event in the oldest-first list; a higher index means a later event.
        val index = events.withIndex().associate { (i, event) -> event.eventId to i }
        // Index of the latest event any other user has read, with receipts outside the loaded
        // events counted as -1; receipts at indexes 3 and 7 give 7, so own events at 0 to 7 count
        // as read.
        val readUpTo = receipts.filterKeys { it != userId }.values.maxOfOrNull { index[it] ?: -1 } ?: -1
        // Reactions and replacing messages, grouped by the id of the event they relate to.
        val relations = events.mapNotNull { event ->
            when (val content = event.content?.getOrNull()) {
                is ReactionEventContent -> content.relatesTo
                is RoomMessageEventContent -> content.relatesTo?.takeIf { it.relationType == RelatesTo.REPLACE }
                else -> null
            }?.eventId?.let { it to event }
        }.groupBy({ it.first }, { it.second })
        fun userInfo(id: UserId) = UserInfoElement(names[id] ?: id.full, id)
        // Sender of the previous shown message or redaction, used to hide repeated sender names.
        var lastSender: UserId? = null
        val shown = events.mapIndexedNotNull { i, event ->
            val related = relations[event.eventId].orEmpty()
            // Only edits by the original sender count, in timeline order, and the last one wins.
            val edits = related.filter { it.sender == event.sender }
                .mapNotNull { edit -> (edit.content?.getOrNull() as? RoomMessageEventContent)?.newContent?.let { edit to it } }
            val edit = edits.lastOrNull()?.second
            val holder = holders.getOrPut(event.eventId) { Holder(event) }
            val name = names[event.sender] ?: event.sender.full
            val content = event.content?.getOrNull() as? RoomMessageEventContent
            // The element is rebuilt only when content, latest edit or name change, so element
            // view models and their state survive updates such as new receipts.
            if (holder.input != Triple(event.content, edit, name)) {
                holder.input = Triple(event.content, edit, name)
                holder.element.value = elementOf(event, edit, name, events)
                // Versions are the original followed by each edit, each in a fresh Holder; an
                // unedited or non-message event has none.
                holder.versions.value = if (content == null || edits.isEmpty()) listOf()
                else (listOf(event to content) + edits).map { (version, versionContent) -> Holder(version).apply { element.value = messageOf(versionContent) } }
            }
            // Events without an element, such as edits themselves or unsupported types, are left
            // out.
            val element = holder.element.value ?: return@mapIndexedNotNull null
            // Reactions grouped by sender, each as key to the reaction's event id so that it can
            // be redacted later.
            val reactions = related.mapNotNull { reaction ->
                (reaction.content?.getOrNull() as? ReactionEventContent)?.relatesTo?.key?.let { reaction.sender to (it to reaction.eventId) }
            }.groupBy({ it.first }, { it.second })
            holder.apply {
                sender.value = userInfo(event.sender)
                // For others' messages, the sender shows only when it differs from the sender of
                // the previous message or redaction.
                showSender.value = !isByMe && lastSender != event.sender
                isReply.value = content?.relatesTo?.replyTo != null
                // Finds the replied element only if a holder for that event already exists;
                // otherwise null.
                repliedElement.value = content?.relatesTo?.replyTo?.let { holders[it.eventId] }
                // Highlights others' text messages that contain the own display name, or the
                // localpart when no name is known.
                highlight.value = !isByMe && (element as? TextBased)?.body?.contains(names[userId] ?: userId.localpart) == true
                isReplaced.value = edit != null
                // Own events count as read up to readUpTo; for others' events isRead is null.
                isRead.value = if (isByMe) i <= readUpTo else null
                // Other users, neither the own user nor the sender, whose receipt is at or after
                // this event.
                readers.value = receipts.filter { (id, read) -> id != userId && id != event.sender && (index[read] ?: -1) >= i }.keys.map(::userInfo)
                this.reactions.value = reactions.takeIf { it.isNotEmpty() }?.let { byUser ->
                    EventReactions(byUser.mapValues { (id, keys) -> EventReactions.ByUserInfo(keys.toMap(), userInfo(id), id == userId) })
                }
            }
            // Only messages and redactions continue a sender's run; any other element resets it,
            // so the next message shows its sender.
            lastSender = if (element is RoomMessageTimelineElementViewModel || element is RedactedTimelineElementViewModel) event.sender else null
            holder
        }
        // Outbox entries without an id, or whose id is not yet loaded, come first, newest first,
        // followed by the shown events reversed to newest first.
        return outbox.filterValues { it == null || it !in index }.keys.reversed() + shown.asReversed()
    }

    private fun elementOf(event: TimelineEvent, edit: RoomMessageEventContent?, name: String, events: List<TimelineEvent>): TimelineElementViewModel<*>? {
        val result = event.content
        fun text(value: String) = MutableStateFlow<String?>(value)
        return when (val content = result?.getOrNull()) {
            // Missing content or a decryption waiting for keys gives a waiting element; any other
            // failure gives an error element.
            null -> if (result == null || result.exceptionOrNull() is DecryptionException.WaitingForKeys) {
                EncryptedWaitTimelineElementViewModel
            } else EncryptedErrorTimelineElementViewModel

            is RedactedEventContent -> if (content.eventType != MESSAGE && content.eventType != ENCRYPTED) null else {
                // Only redacted message or encrypted events show. The time is taken from
                // redacted_because: origin_server_ts when it is an object, or the loaded redaction
                // event's time when it is a string event id.
                val because = event.event.unsigned?.get("redacted_because")
                val at = (because as? JsonObject)?.get("origin_server_ts")?.jsonPrimitive?.longOrNull
                    ?: events.find { it.eventId.full == (because as? JsonPrimitive)?.contentOrNull }?.event?.originTimestamp
                RedactedTimelineElementViewModel(text(i18n.timelineMessageDeleted()), text(timeOf(at)))
            }

            is RoomMessageEventContent -> if (content.relatesTo?.relationType == RelatesTo.REPLACE) null else messageOf(edit ?: content)
            is UnknownEventContent -> if (content.eventType != MESSAGE) null else {
                // Unknown message content is read from raw JSON, and a missing body becomes empty.
                val body = content.raw["body"]?.jsonPrimitive?.contentOrNull.orEmpty()
                val geoUri = content.raw["geo_uri"]?.jsonPrimitive?.contentOrNull
                val msgtype = content.raw["msgtype"]?.jsonPrimitive?.contentOrNull
                // A verification request is for this user when they sent it or when its "to" field
                // names them.
                val forMe = event.sender == userId || content.raw["to"]?.jsonPrimitive?.contentOrNull == userId.full
                // Requests for this user get a verification view model kept by event id; other
                // requests fall through to the Unknown element.
                if (msgtype == "m.key.verification.request" && forMe) verificationRequests.getOrPut(event.eventId) {
                    VerificationRequestViewModelImpl(childViewModelContext("verification-${event.eventId.full}"), client, roomId, event.eventId)
                } else if (msgtype == "m.location" && geoUri != null) {
                    RoomMessageTimelineElementViewModel.Location(body, geoUri)
                } else RoomMessageTimelineElementViewModel.Unknown(body)
            }

            is EncryptionEventContent -> EncryptionStateTimelineElementViewModel(text(i18n.timelineEncryptionEnabled(name)))
            is HistoryVisibilityEventContent ->
                HistoryVisibilityStateTimelineElementViewModel(text(i18n.timelineHistoryVisibility(name, content.historyVisibility)))

            is NameEventContent -> NameStateTimelineElementViewModel(text(i18n.timelineRoomName(name, content.name)))
            else -> null
        }
    }

    /**
     * File-based types get the media service and the scope so they can load their content.
     */
    private fun messageOf(content: RoomMessageEventContent): RoomMessageTimelineElementViewModel = when (content) {
        is RoomMessageEventContent.Text -> TextBased.Text(content.body)
        is RoomMessageEventContent.Notice -> TextBased.Notice(content.body)
        is RoomMessageEventContent.Emote -> TextBased.Emote(content.body)
        is RoomMessageEventContent.Image -> FileBased.Image(content, client.media, coroutineScope)
        is RoomMessageEventContent.Video -> FileBased.Video(content, client.media, coroutineScope)
        is RoomMessageEventContent.Audio -> FileBased.Audio(content, client.media, coroutineScope)
        is RoomMessageEventContent.File -> FileBased.File(content, client.media, coroutineScope)
        else -> RoomMessageTimelineElementViewModel.Unknown(content.body)
    }

    /**
     * A null timestamp gives an empty string; 9:05 local time gives "09:05", and date = true gives
     * the local date in ISO form.
     */
    private fun timeOf(timestamp: Long?, date: Boolean = false): String = timestamp?.let {
        val time = Instant.fromEpochMilliseconds(it).toLocalDateTime(TimeZone.currentSystemDefault())
        if (date) time.date.toString() else "%02d:%02d".format(time.hour, time.minute)
    }.orEmpty()

    /**
     * Keeps one timeline event across recomputations; elementsOf writes its flows, and its actions
     * act on that event.
     */
    private inner class Holder(private val event: TimelineEvent) : TimelineElementHolderViewModel {
        /** What [element] was made of, to make it again only when that changes. */
        var input: Any? = null
        override val key = event.eventId.full
        override val isByMe = event.sender == userId
        // Times are fixed when the holder is made, using the system time zone at that moment.
        override val formattedTime = timeOf(event.event.originTimestamp)
        override val formattedDate = timeOf(event.event.originTimestamp, date = true)
        override val readers = MutableStateFlow<List<UserInfoElement>?>(null)
        override val element = MutableStateFlow<TimelineElementViewModel<*>?>(null)
        override val sender = MutableStateFlow<UserInfoElement?>(null)
        override val showSender = MutableStateFlow(false)
        override val isReply = MutableStateFlow(false)
        override val highlight = MutableStateFlow(false)
        override val isReplaced = MutableStateFlow(false)
        override val isRead = MutableStateFlow<Boolean?>(null)
        override val reactions = MutableStateFlow<EventReactions?>(null)
        override val repliedElement = MutableStateFlow<TimelineElementHolderViewModel?>(null)
        override val versions = MutableStateFlow<List<TimelineElementHolderViewModel>>(listOf())
        // Own reactions as key to reaction event id, used to skip duplicates and to redact.
        private val ownReactions get() = reactions.value?.byUser?.get(userId)?.reactions.orEmpty()

        override fun addReaction(key: String) {
            // A key this user already reacted with is not sent again.
            if (key !in ownReactions) coroutineScope.launch {
                client.room.sendMessage(roomId, ReactionEventContent(RelatesTo(RelatesTo.ANNOTATION, event.eventId, key)))
            }
        }

        override fun removeReaction(key: String) {
            // Removing means redacting the own reaction event that has this key.
            ownReactions[key]?.let { coroutineScope.launch { client.room.redact(roomId, it) } }
        }

        override fun reply() = inputAreaViewModel.reply(this)
        // Only text-based elements can be edited; the shown body, which already reflects the
        // latest edit, goes into the input.
        override fun edit() {
            (element.value as? TextBased)?.let { inputAreaViewModel.edit(event.eventId, it.body) }
        }

        // Text shares its body. A file shares a descriptor that downloads the media when read,
        // throwing if the download gives null.
        override fun share() = when (val element = element.value) {
            is TextBased -> onShare(SharedContent(element.body, listOf()))
            is FileBased -> onShare(
                SharedContent(null, listOf(FileDescriptor(element.name, null, element.mimeType) { checkNotNull(element.downloadMedia()).toByteArray() }))
            )
            else -> Unit
        }

        override fun redact() {
            coroutineScope.launch { client.room.redact(roomId, event.eventId) }
        }

        override fun jumpToRepliedElement() {
            repliedElement.value?.let { _scrollTo.tryEmit(it.key) }
        }

        override fun showDetails() = onShowDetails(this)
    }

    private inner class OutboxHolder(message: TimelineElementViewModel<*>) : OutboxElementHolderViewModel {
        /**
         * Built from the current time in milliseconds and the outbox size, with the prefix
         * "outbox-", so it never starts with "$".
         */
        override val key = "outbox-${Clock.System.now().toEpochMilliseconds()}-${outbox.value.size}"
        override val isByMe = true
        override val formattedTime = timeOf(Clock.System.now().toEpochMilliseconds())
        override val element = MutableStateFlow(message)
        override val sender = MutableStateFlow<UserInfoElement?>(null)
        override val showSender = MutableStateFlow(false)
        override val isReply = MutableStateFlow(false)
        override val sendError = MutableStateFlow<String?>(null)
    }

    private companion object {
        /**
         * Event types whose redactions are shown; redactions of other types are hidden.
         */
        const val MESSAGE = "m.room.message"
        const val ENCRYPTED = "m.room.encrypted"
    }
}

/** The header of an open room: its name and avatar, back and settings; in a direct room the other user's trust and block. */
interface RoomHeaderViewModel {
    val roomName: StateFlow<String>
    val roomImage: StateFlow<ByteArray?>
    val otherUserTrustLevel: StateFlow<UserTrustLevel?>
    val isOtherUserBlocked: StateFlow<Boolean>
    fun back()
    fun showSettings()
}

@OptIn(ExperimentalCoroutinesApi::class)
class RoomHeaderViewModelImpl(
    coroutineScope: CoroutineScope,
    client: MatrixClient,
    roomId: RoomId,
    private val onBack: () -> Unit,
    private val onShowSettings: () -> Unit,
) : RoomHeaderViewModel {
    private val room = client.room.getById(roomId)
    /**
     * The room id stands in for the name while the room or its name is unknown.
     */
    override val roomName = room.map { it?.name ?: roomId.full }.stateIn(coroutineScope, SharingStarted.Eagerly, "")
    /**
     * The 64x64 thumbnail is fetched again only when the avatar URL changes, and a new URL cancels
     * a fetch still running.
     */
    override val roomImage = room.map { it?.avatarUrl }.distinctUntilChanged()
        .mapLatest { url -> url?.let { client.media.getThumbnail(it, 64, 64).getOrNull()?.toByteArray() } }
        .stateIn(coroutineScope, SharingStarted.Eagerly, null)
    /**
     * The other user is the single hero of a direct room, otherwise null.
     */
    private val otherUser = room.map { room -> room?.heroes?.singleOrNull()?.takeIf { room.isDirect } }
    /**
     * Recomputes trust when the other user or any verification's state changes, so a finished
     * verification updates the level. onStart lets combine emit while there are no verifications,
     * and a failing lookup gives null.
     */
    override val otherUserTrustLevel = combine(otherUser, client.verification.verifications.flatMapLatest { list ->
        combine(list.map { it.state }) { it.toList() }.onStart { emit(listOf()) }
    }) { user, _ -> user }.mapLatest { user -> user?.let { runCatching { client.crossSigning.getTrustLevel(it) }.getOrNull() } }
        .stateIn(coroutineScope, SharingStarted.Eagerly, null)
    /**
     * Blocked means the other user is in the client's ignored users.
     */
    override val isOtherUserBlocked = combine(otherUser, client.user.ignoredUsers) { user, ignored -> user in ignored }
        .stateIn(coroutineScope, SharingStarted.Eagerly, false)

    override fun back() = onBack()
    override fun showSettings() = onShowSettings()
}
