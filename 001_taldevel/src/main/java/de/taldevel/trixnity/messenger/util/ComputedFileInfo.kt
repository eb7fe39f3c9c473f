/*
 * Bundles a file's name with its size and MIME type, both nullable.
 */
package de.taldevel.trixnity.messenger.util

data class ComputedFileInfo(
    val fileName: String,
    val fileSize: Long?,
    val mimeType: String?
)
