/*
 * Turns durations, byte counts and file-transfer progress into short display strings.
 */
package de.taldevel.trixnity.messenger.viewmodel.util

import de.taldevel.trixnity.messenger.util.FileTransferProgressElement
import net.alvetra.trixnity.client.media.FileTransferProgress
import kotlin.time.Duration

/** [duration] as "m:ss", from an hour on as "h:mm:ss". */
fun formatDuration(duration: Duration): String = duration.toComponents { hours, minutes, seconds, _ ->
    if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds) else "%d:%02d".format(minutes, seconds)
}

/** [bytes] in B, kB, MB or GB. */
fun formatSize(bytes: Long): String {
    // Keeps the last unit whose power of 1024 fits. For example, 1536 bytes is at least 1 shl 10
    // but below 1 shl 20, so kB is chosen and 1.5 is printed with one decimal.
    val unit = listOf("B", "kB", "MB", "GB").withIndex().last { (i, _) -> i == 0 || bytes >= 1L shl (10 * i) }
    return if (unit.index == 0) "$bytes B" else "%.1f %s".format(bytes.toDouble() / (1L shl (10 * unit.index)), unit.value)
}

/**
 * A missing or zero total gives progress 0, so there is no division by zero.
 */
fun FileTransferProgress.toElement() = FileTransferProgressElement(
    total?.takeIf { it > 0 }?.let { transferred.toFloat() / it } ?: 0f,
    formatSize(transferred) + total?.let { " / " + formatSize(it) }.orEmpty(),
)
