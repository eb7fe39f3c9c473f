package net.alvetra.trixnity.core.model.events.m

import kotlinx.serialization.Serializable
import net.alvetra.trixnity.core.model.events.GlobalAccountDataEventContent
import net.alvetra.trixnity.core.model.push.PushRuleSet

/** `m.push_rules`: the user's push rules (global account data). */
@Serializable
data class PushRulesEventContent(
    val global: PushRuleSet? = null,
) : GlobalAccountDataEventContent
