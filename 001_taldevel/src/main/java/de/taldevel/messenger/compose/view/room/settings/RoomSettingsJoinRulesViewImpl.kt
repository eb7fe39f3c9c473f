/*
 * Renders a room's join rule setting from the join rules view model inside the given room settings
 * view model. Four state flows are collected as Compose state, so changes to permission, current
 * rule, pending status or available rules recompose the view. With permission, a radio list of
 * available rules is shown and a selection goes to the view model's changeJoinRule; otherwise only
 * a localized label with an explanation tooltip appears. While a change is pending, the tooltip
 * anchor shows a spinner.
 */
package de.taldevel.messenger.compose.view.room.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.taldevel.messenger.compose.view.Tooltip
import de.taldevel.messenger.compose.view.common.RadioSetting
import de.taldevel.messenger.compose.view.common.RadioSettingOption
import de.taldevel.messenger.compose.view.common.TooltipText
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.i18n.getExplanation
import de.taldevel.messenger.compose.view.i18n.getStateName
import de.taldevel.trixnity.messenger.viewmodel.room.settings.RoomSettingsViewModel

class RoomSettingsJoinRulesViewImpl : RoomSettingsJoinRulesView {

    @Composable
    override fun create(roomSettingsViewModel: RoomSettingsViewModel) {
        // Each delegated collectAsState read subscribes this composable, so the reads below
        // recompose it whenever the flows emit.
        val canChangeJoinRule by roomSettingsViewModel.roomSettingsJoinRulesViewModel.canChangeJoinRule.collectAsState()
        val joinRule by roomSettingsViewModel.roomSettingsJoinRulesViewModel.joinRule.collectAsState()
        val isJoinRuleChanging by roomSettingsViewModel.roomSettingsJoinRulesViewModel.isJoinRuleChanging.collectAsState()
        val availableRules by roomSettingsViewModel.roomSettingsJoinRulesViewModel.availableRoomJoinStates.collectAsState()
        val i18n = get<I18nView>()
        Column {
            Text(i18n.chatJoinRule(), style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.size(10.dp))
            if (canChangeJoinRule) {
                // Copying into a local gives the tooltip lambdas one fixed value from this
                // composition pass instead of re-reading the delegated state.
                val currentJoinRule = joinRule
                RadioSetting(
                    tooltipText = {
                        Tooltip({ TooltipText { currentJoinRule.getExplanation(i18n) } }) {
                            // show progress while a join rule change is in flight
                            if (isJoinRuleChanging) CircularProgressIndicator()
                            else Text(
                                currentJoinRule.getStateName(i18n),
                                modifier = Modifier.padding(10.dp),
                                style = MaterialTheme.typography.labelLarge
                            )
                        }
                    },
                    options = (availableRules ?: emptyList()).associateWith {
                        // associateWith keys each option by its rule, so a null rule list yields
                        // no options and duplicate rules collapse into one entry; every option is
                        // disabled while a change is pending, blocking a second change.
                        RadioSettingOption(
                            text = it.getStateName(i18n), explanation = it.getExplanation(i18n), enabled = !isJoinRuleChanging
                        )
                    },
                    selected = currentJoinRule,
                    { roomSettingsViewModel.roomSettingsJoinRulesViewModel.changeJoinRule(it) }
                )
            } else {
                // Without permission the rule is read-only: same label and tooltip, but no spinner
                // or options.
                val currentJoinRule = joinRule
                Tooltip({ TooltipText { currentJoinRule.getExplanation(i18n) } }) {
                    Text(
                        currentJoinRule.getStateName(i18n),
                        modifier = Modifier.padding(10.dp),
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            }
        }
    }
}
