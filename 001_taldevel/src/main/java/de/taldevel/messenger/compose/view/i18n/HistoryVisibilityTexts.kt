package de.taldevel.messenger.compose.view.i18n

import net.alvetra.trixnity.core.model.events.m.room.HistoryVisibilityEventContent.HistoryVisibility
import net.alvetra.trixnity.core.model.events.m.room.JoinRulesEventContent.JoinRule

/** The name of a history visibility, as a choice shows it. */
fun getStateName(visibility: HistoryVisibility, i18n: I18nView): String = i18n.historyVisibilityName(visibility)

/** Who can read the history with [visibility] in a room without encryption. */
fun getExplanation(visibility: HistoryVisibility, i18n: I18nView): String =
    i18n.historyVisibilityExplanation(visibility, isEncrypted = false)

/** Who can read the history with [visibility] in an encrypted room. */
fun getExplanationWhenEncrypted(visibility: HistoryVisibility, i18n: I18nView): String =
    i18n.historyVisibilityExplanation(visibility, isEncrypted = true)

/** The name of a join rule, as a choice shows it. */
fun JoinRule.getStateName(i18n: I18nView): String = i18n.joinRuleName(this)

/** Who can join with this join rule. */
fun JoinRule.getExplanation(i18n: I18nView): String = i18n.joinRuleExplanation(this)
