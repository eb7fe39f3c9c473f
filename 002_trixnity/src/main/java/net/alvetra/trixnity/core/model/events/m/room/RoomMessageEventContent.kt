/*
 * Models m.room.message content as a sealed interface whose variant is chosen by the JSON's
 * msgtype, through @JsonClassDiscriminator. Text-like variants share format and formattedBody, and
 * file-like variants share url, info and fileName. Every variant carries body, the relation, and
 * m.new_content for edits. An msgtype that no variant claims fails to decode, so through
 * EventContentMappings the message becomes UnknownEventContent.
 */
package net.alvetra.trixnity.core.model.events.m.room

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.events.MessageEventContent
import net.alvetra.trixnity.core.model.events.m.RelatesTo

/** `m.room.message`, by its `msgtype`. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@JsonClassDiscriminator("msgtype")
sealed interface RoomMessageEventContent : MessageEventContent {
    /**
     * Required in every variant; content without body fails to decode.
     */
    val body: String
    /**
     * Holds a reply, edit or thread relation; it is null for a plain message.
     */
    val relatesTo: RelatesTo?
    val newContent: RoomMessageEventContent?

    sealed interface TextBased : RoomMessageEventContent {
        // format and formattedBody are independent optionals; nothing here requires them to be set
        // together.
        val format: String?
        val formattedBody: String?
    }

    /**
     * url, info and fileName are all optional; the file name's key is "filename".
     */
    sealed interface FileBased : RoomMessageEventContent {
        /**
         * Kept as the string from the JSON; nothing here parses it.
         */
        val url: String?
        val info: FileInfo?
        val fileName: String?
    }

    /**
     * The only variant with mentions.
     */
    @Serializable
    @SerialName("m.text")
    data class Text(
        override val body: String,
        override val format: String? = null,
        @SerialName("formatted_body") override val formattedBody: String? = null,
        @SerialName("m.relates_to") override val relatesTo: RelatesTo? = null,
        @SerialName("m.new_content") override val newContent: RoomMessageEventContent? = null,
        @SerialName("m.mentions") val mentions: Mentions? = null,
    ) : TextBased

    /**
     * Has the same fields as Text apart from mentions, and differs only by msgtype.
     */
    @Serializable
    @SerialName("m.notice")
    data class Notice(
        override val body: String,
        override val format: String? = null,
        @SerialName("formatted_body") override val formattedBody: String? = null,
        @SerialName("m.relates_to") override val relatesTo: RelatesTo? = null,
        @SerialName("m.new_content") override val newContent: RoomMessageEventContent? = null,
    ) : TextBased

    /**
     * The same field set as Notice, under msgtype "m.emote".
     */
    @Serializable
    @SerialName("m.emote")
    data class Emote(
        override val body: String,
        override val format: String? = null,
        @SerialName("formatted_body") override val formattedBody: String? = null,
        @SerialName("m.relates_to") override val relatesTo: RelatesTo? = null,
        @SerialName("m.new_content") override val newContent: RoomMessageEventContent? = null,
    ) : TextBased

    /**
     * The four file variants have identical fields and differ only in msgtype. newContent is
     * itself polymorphic, so an edit's replacement carries its own msgtype.
     */
    @Serializable
    @SerialName("m.image")
    data class Image(
        override val body: String,
        override val url: String? = null,
        override val info: FileInfo? = null,
        @SerialName("filename") override val fileName: String? = null,
        @SerialName("m.relates_to") override val relatesTo: RelatesTo? = null,
        @SerialName("m.new_content") override val newContent: RoomMessageEventContent? = null,
    ) : FileBased

    /**
     * Identical to Image apart from the msgtype "m.file".
     */
    @Serializable
    @SerialName("m.file")
    data class File(
        override val body: String,
        override val url: String? = null,
        override val info: FileInfo? = null,
        @SerialName("filename") override val fileName: String? = null,
        @SerialName("m.relates_to") override val relatesTo: RelatesTo? = null,
        @SerialName("m.new_content") override val newContent: RoomMessageEventContent? = null,
    ) : FileBased

    /**
     * Identical to Image apart from the msgtype "m.video"; duration is read from info.
     */
    @Serializable
    @SerialName("m.video")
    data class Video(
        override val body: String,
        override val url: String? = null,
        override val info: FileInfo? = null,
        @SerialName("filename") override val fileName: String? = null,
        @SerialName("m.relates_to") override val relatesTo: RelatesTo? = null,
        @SerialName("m.new_content") override val newContent: RoomMessageEventContent? = null,
    ) : FileBased

    /**
     * Identical to Image apart from the msgtype "m.audio".
     */
    @Serializable
    @SerialName("m.audio")
    data class Audio(
        override val body: String,
        override val url: String? = null,
        override val info: FileInfo? = null,
        @SerialName("filename") override val fileName: String? = null,
        @SerialName("m.relates_to") override val relatesTo: RelatesTo? = null,
        @SerialName("m.new_content") override val newContent: RoomMessageEventContent? = null,
    ) : FileBased
}

/** `m.mentions`: the users a message mentions. */
@Serializable
data class Mentions(@SerialName("user_ids") val userIds: Set<UserId>)

/** `info` of a file message. */
@Serializable
data class FileInfo(
    @SerialName("mimetype") val mimeType: String? = null,
    val size: Long? = null,
    @SerialName("w") val width: Int? = null,
    @SerialName("h") val height: Int? = null,
    val duration: Long? = null,
    @SerialName("thumbnail_url") val thumbnailUrl: String? = null,
    @SerialName("thumbnail_info") val thumbnailInfo: ThumbnailInfo? = null,
)

/**
 * A smaller form of FileInfo without duration or a nested thumbnail, using the same short keys "w"
 * and "h".
 */
@Serializable
data class ThumbnailInfo(
    @SerialName("mimetype") val mimeType: String? = null,
    val size: Long? = null,
    @SerialName("w") val width: Int? = null,
    @SerialName("h") val height: Int? = null,
)
