/*
 * Renders the history-visibility choices offered while creating a group. CreateGroupOptions hands
 * the view model to the CreateGroupOptionsView returned by get. CreateGroupVisibilityOption draws
 * one row for a given visibility value. Each row reads the chosen visibility and the encryption
 * flag from the view model as Compose state, so it recomposes when either changes. Clicking the
 * row or its radio button calls changeOptionalHistoryVisibility, and both are disabled when
 * historyVisibilityCanBeChangedTo rejects that value.
 */
package de.taldevel.messenger.compose.view.roomlist.create

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.buttonPointerModifier
import de.taldevel.messenger.compose.view.common.icons.HelpIcon
import de.taldevel.messenger.compose.view.i18n.getExplanation
import de.taldevel.messenger.compose.view.i18n.getExplanationWhenEncrypted
import de.taldevel.messenger.compose.view.i18n.getStateName
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.viewmodel.roomlist.CreateNewGroupViewModel

import net.alvetra.trixnity.core.model.events.m.room.HistoryVisibilityEventContent

@Composable
fun CreateGroupOptions(createNewGroupViewModel: CreateNewGroupViewModel) =
    get<CreateGroupOptionsView>().create(createNewGroupViewModel)


@Composable
fun CreateGroupVisibilityOption(
    visibility: HistoryVisibilityEventContent.HistoryVisibility,
    createNewGroupViewModel: CreateNewGroupViewModel,
) {
    val i18n = get<I18nView>()
    // Holds null until a visibility has been picked, which is handled where the selection is
    // computed.
    val selectedOption by createNewGroupViewModel.optionalRoomHistoryVisibility.collectAsState()
    // This decides which of the two explanation texts the help icon shows.
    val isEncrypted = createNewGroupViewModel.isEncrypted.collectAsState().value
    // The whole row is a click target with the same action and enabled check as the radio button,
    // so tapping the label also selects the option.
    val modifier = Modifier
        .fillMaxWidth()
        .padding(10.dp)
        .clickable(
            enabled = createNewGroupViewModel.historyVisibilityCanBeChangedTo(visibility),
            onClick = { createNewGroupViewModel.changeOptionalHistoryVisibility(visibility) }
        ).buttonPointerModifier()

    Row(modifier, horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
        HelpIcon(if (isEncrypted) getExplanationWhenEncrypted(visibility, i18n) else getExplanation(visibility, i18n))
        val stateName = getStateName(visibility, i18n)
        // The filling weight takes all the spare width, which pushes the radio button to the row's
        // end.
        Text(stateName, Modifier.weight(1f, true))
        // no explicit choice yet means the default, shared history
        val selected = (selectedOption ?: HistoryVisibilityEventContent.HistoryVisibility.SHARED) == visibility
        // With nothing chosen yet, only the SHARED row shows as selected.
        RadioButton(
            selected,
            { createNewGroupViewModel.changeOptionalHistoryVisibility(visibility) },
            enabled = createNewGroupViewModel.historyVisibilityCanBeChangedTo(visibility),
        )
    }
}
