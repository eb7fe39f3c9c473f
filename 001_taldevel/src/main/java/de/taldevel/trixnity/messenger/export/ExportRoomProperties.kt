package de.taldevel.trixnity.messenger.export

import android.net.Uri

/** One message as exported: when (local time), who and what. */
data class ExportedMessage(val time: String, val sender: String, val body: String)

/** A room's messages exported into one document at [path] (a Uri the user chose). */
sealed interface FileBasedExportRoomProperties {
    val path: Uri

    /** The file's text for [messages], oldest first. */
    fun format(messages: List<ExportedMessage>): String
}

data class PlainTextFileBasedExportRoomProperties(override val path: Uri) : FileBasedExportRoomProperties {
    override fun format(messages: List<ExportedMessage>) = messages.joinToString("") { "[${it.time}] ${it.sender}: ${it.body}\n" }
}

/** Comma-separated with a header row, every field quoted (RFC 4180). */
data class CSVFileBasedExportRoomProperties(override val path: Uri) : FileBasedExportRoomProperties {
    override fun format(messages: List<ExportedMessage>) =
        (listOf(listOf("time", "sender", "message")) + messages.map { listOf(it.time, it.sender, it.body) })
            .joinToString("") { row -> row.joinToString(",") { "\"${it.replace("\"", "\"\"")}\"" } + "\r\n" }
}
