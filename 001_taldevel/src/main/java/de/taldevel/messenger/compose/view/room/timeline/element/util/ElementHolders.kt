/*
 * Helpers for timeline element views: casts from the base holder type to the timeline or outbox
 * holder, which give null for the other kind, and a middle cut for long file names.
 */
package de.taldevel.messenger.compose.view.room.timeline.element.util

import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.OutboxElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.message.RoomMessageTimelineElementViewModel.FileBased

fun BaseTimelineElementHolderViewModel.asTimelineElementHolder() = this as? TimelineElementHolderViewModel

fun BaseTimelineElementHolderViewModel.asOutboxElementHolder() = this as? OutboxElementHolderViewModel

/** The file's name, cut in the middle when longer than [max] characters. */
fun shortenFileName(element: FileBased, max: Int = 24): String = element.name.let {
    // With max 24, a 30-character name keeps its first 15 and last 8 characters around the
    // ellipsis, 24 characters in all, so the end of the name stays visible. max must be at least
    // 9, or take gets a negative count and throws.
    if (it.length <= max) it else it.take(max - 9) + "…" + it.takeLast(8)
}
