package de.taldevel.trixnity.messenger.viewmodel.util

import de.taldevel.trixnity.messenger.viewmodel.UserInfoElement
import net.alvetra.trixnity.core.model.EventId
import net.alvetra.trixnity.core.model.UserId

/** The reactions to one event, by user; [byReaction] groups them by reaction key. */
data class EventReactions(val byUser: Map<UserId, ByUserInfo>) {
    /** The reaction keys of one user, each with the id of its reaction event. */
    data class ByUserInfo(val reactions: Map<String, EventId>, val userInfo: UserInfoElement, val isMe: Boolean)

    val byReaction: Map<String, List<ByUserInfo>> = byUser.values
        .flatMap { info -> info.reactions.keys.map { it to info } }
        .groupBy({ it.first }, { it.second })
}
