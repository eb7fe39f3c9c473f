/*
 * Timeline view models for room messages, split by kind. Text-like ones carry only a body.
 * File-based ones add a download started on request and thumbnail flows, and the rest hold
 * location, unknown or verification data. A FileBased element keeps one Deferred download that
 * callers of downloadMedia share, and its progress, result and error flow out through state flows
 * living in the given scope. cancelDownloadMedia stops that download and clears the progress.
 */
package de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.message

import com.arkivanov.decompose.router.stack.ChildStack
import com.arkivanov.decompose.value.Value
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementViewModel
import de.taldevel.trixnity.messenger.viewmodel.util.formatSize
import de.taldevel.trixnity.messenger.viewmodel.util.toElement
import de.taldevel.trixnity.messenger.viewmodel.verification.VerificationViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import net.alvetra.trixnity.client.media.FileTransferProgress
import net.alvetra.trixnity.client.media.MediaService
import net.alvetra.trixnity.client.media.PlatformMedia
import net.alvetra.trixnity.core.model.events.m.room.RoomMessageEventContent

/** A message (`m.room.message`), by its kind. */
sealed interface RoomMessageTimelineElementViewModel : TimelineElementViewModel<RoomMessageEventContent> {
    /**
     * Text, notice and emote differ only in type, so a view can pick the style by class and read
     * the same body.
     */
    sealed interface TextBased : RoomMessageTimelineElementViewModel {
        val body: String

        data class Text(override val body: String) : TextBased
        data class Notice(override val body: String) : TextBased
        data class Emote(override val body: String) : TextBased
    }

    /** A message with a file, downloaded through [media] into the account's media store when asked for. */
    sealed class FileBased(
        content: RoomMessageEventContent.FileBased,
        private val media: MediaService,
        private val scope: CoroutineScope,
    ) : RoomMessageTimelineElementViewModel {
        /**
         * Falls back to the message body when the event gives no file name.
         */
        val name = content.fileName ?: content.body
        val mimeType = content.info?.mimeType
        /**
         * A readable size through formatSize; null when the event has no info or no size.
         */
        val size = content.info?.size?.let(::formatSize)
        private val url = content.url
        private val progress = MutableStateFlow<FileTransferProgress?>(null)
        /**
         * The running or finished download that later calls reuse; it is replaced after a failure
         * or cancellation.
         */
        private var download: Deferred<PlatformMedia?>? = null
        val downloadMediaResult = MutableStateFlow<PlatformMedia?>(null)
        /**
         * Started eagerly, so progress is tracked even before the UI collects it.
         */
        val downloadMediaProgress = progress.map { it?.toElement() }.stateIn(scope, SharingStarted.Eagerly, null)
        val downloadMediaError = MutableStateFlow<String?>(null)

        /** The file, downloaded once; null when that failed ([downloadMediaError]) or was cancelled. */
        suspend fun downloadMedia(): PlatformMedia? {
            // A download is reused while it runs or once it has produced a file. After a failure
            // or cancellation the result is still null, so a new one starts. Example: the first
            // call fails and downloadMediaError holds the message; the next call clears the error
            // and tries again.
            val running = download?.takeIf { it.isActive || downloadMediaResult.value != null } ?: scope.async {
                downloadMediaError.value = null
                // A missing url makes checkNotNull throw inside runCatching, so it ends up as an
                // error message like any failed fetch.
                runCatching { media.getMedia(checkNotNull(url), progress).getOrThrow() }
                    .onFailure { downloadMediaError.value = it.message ?: it.toString() }.getOrNull()
                    .also { downloadMediaResult.value = it }
            }.also { download = it }
            // Awaiting a cancelled download throws; runCatching turns that into null for the
            // caller.
            return runCatching { running.await() }.getOrNull()
        }

        fun cancelDownloadMedia() {
            download?.cancel()
            // Clears the progress so the view stops showing a transfer.
            progress.value = null
        }

        /**
         * Emits nothing when url is null and null when the fetch fails, so the state stays null in
         * both cases.
         */
        protected fun thumbnailOf(url: String?): StateFlow<ByteArray?> = flow {
            if (url != null) emit(media.getThumbnail(url, 320, 240).getOrNull()?.toByteArray())
        }.stateIn(scope, SharingStarted.Eagerly, null)

        class Image(content: RoomMessageEventContent.Image, media: MediaService, scope: CoroutineScope) : FileBased(content, media, scope) {
            // Without a thumbnail URL the image's own URL is used.
            val thumbnail = thumbnailOf(content.info?.thumbnailUrl ?: content.url)
        }

        class Video(content: RoomMessageEventContent.Video, media: MediaService, scope: CoroutineScope) : FileBased(content, media, scope) {
            /**
             * Only the thumbnail URL is used, so a video without one has no thumbnail.
             */
            val thumbnail = thumbnailOf(content.info?.thumbnailUrl)

            /** In milliseconds. */
            val duration = content.info?.duration
        }

        class Audio(content: RoomMessageEventContent.Audio, media: MediaService, scope: CoroutineScope) : FileBased(content, media, scope)
        class File(content: RoomMessageEventContent.File, media: MediaService, scope: CoroutineScope) : FileBased(content, media, scope)
    }

    /** `m.location`: a place given by its `geo:` URI. */
    data class Location(val body: String, val geoUri: String) : RoomMessageTimelineElementViewModel

    /** A kind of message this app does not show; its [fallbackBody] stands in. */
    data class Unknown(val fallbackBody: String) : RoomMessageTimelineElementViewModel

    /** `m.key.verification.request`: its verification's steps in [stack] while [isActive], then whether it succeeded and why. */
    interface VerificationRequest : RoomMessageTimelineElementViewModel {
        val isActive: StateFlow<Boolean>
        val reachedEndState: StateFlow<Pair<Boolean, String>?>
        val stack: Value<ChildStack<*, VerificationViewModel>>

        /** Cancels the verification. */
        fun close()
    }
}
