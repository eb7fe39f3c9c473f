package de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements

import de.taldevel.trixnity.messenger.viewmodel.UserInfoElement
import de.taldevel.trixnity.messenger.viewmodel.util.EventReactions
import kotlinx.coroutines.flow.StateFlow
import net.alvetra.trixnity.core.model.events.m.room.EncryptedEventContent
import net.alvetra.trixnity.core.model.events.m.room.RoomMessageEventContent

/** What one timeline entry shows; [C] is the kind of event content it stands for. */
interface TimelineElementViewModel<out C> {
    /** An entry with nothing to show. */
    data object Empty : TimelineElementViewModel<Nothing>
}

/** One entry of the timeline: an event of the room or a message still on its way. */
interface BaseTimelineElementHolderViewModel {
    val key: String
    val element: StateFlow<TimelineElementViewModel<*>?>
    val isByMe: Boolean
    val formattedTime: String
    val sender: StateFlow<UserInfoElement?>
    /** Whether the sender's name is shown above the element (not for one's own, nor for a run of one sender). */
    val showSender: StateFlow<Boolean>
    val isReply: StateFlow<Boolean>
}

/** An event of the room's timeline and what the user can do with it. */
interface TimelineElementHolderViewModel : BaseTimelineElementHolderViewModel {
    /** The message mentions the user. */
    val highlight: StateFlow<Boolean>
    val isReplaced: StateFlow<Boolean>
    /** For one's own messages: whether another member has read them. */
    val isRead: StateFlow<Boolean?>
    val reactions: StateFlow<EventReactions?>
    /** The other members who read it (not its sender). */
    val readers: StateFlow<List<UserInfoElement>?>
    val formattedDate: String
    /** The element this one replies to, when it is loaded. */
    val repliedElement: StateFlow<TimelineElementHolderViewModel?>
    /** An edited message's versions: the original, then each edit; empty when never edited. */
    val versions: StateFlow<List<TimelineElementHolderViewModel>>
    fun addReaction(key: String)
    fun removeReaction(key: String)
    fun reply()
    fun edit()
    fun redact()

    /** Hands the message's text or file to another app. */
    fun share()
    fun jumpToRepliedElement()
    /** Opens the details of this element: readers, reactions, date. */
    fun showDetails()
}

/** A message sent from here that the server has not echoed yet; [sendError] when sending failed. */
interface OutboxElementHolderViewModel : BaseTimelineElementHolderViewModel {
    val sendError: StateFlow<String?>
}

/** An encrypted message that could not be decrypted. */
data object EncryptedErrorTimelineElementViewModel : TimelineElementViewModel<EncryptedEventContent>

/** An encrypted message whose key has not come yet. */
data object EncryptedWaitTimelineElementViewModel : TimelineElementViewModel<EncryptedEventContent>

/** A deleted message: [message] says so, [redactedAt] when. */
class RedactedTimelineElementViewModel(
    val message: StateFlow<String?>,
    val redactedAt: StateFlow<String?>,
) : TimelineElementViewModel<RoomMessageEventContent>
