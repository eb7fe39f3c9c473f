/*
 * Builds the group-search screen: a header whose back action calls the view model's back, then the
 * search bar, a divider and the results list, stacked from the top-left inside a full-size
 * container. The results list gets a shared nullable group state. While that state holds a group,
 * a text-field modal asking for a knock reason is drawn above the list. OK sends the group's
 * roomId and the typed reason to enterGroup and then clears the state. Cancel only clears the
 * state, and either action closes the modal.
 */
package de.taldevel.messenger.compose.view.roomlist.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.common.Header
import de.taldevel.messenger.compose.view.common.TextFieldModal
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.viewmodel.roomlist.SearchGroupViewModel

class SearchGroupViewImpl : SearchGroupView {
    @Composable
    override fun create(searchGroupViewModel: SearchGroupViewModel) {
        val i18n = DI.get<I18nView>()
        // The reason is remembered across recompositions and is never reset when the modal closes,
        // so a later knock request opens with the previously typed text.
        val reason = remember { mutableStateOf(TextFieldValue("")) }

        // Null means no modal is shown; SearchGroupResults sets a group here to open the knock
        // dialog for it.
        val knockGroupModalShownFor = remember { mutableStateOf<SearchGroupViewModel.SearchGroup?>(null) }
        // BoxWithConstraints is used so the modal below can read maxWidth; the modal comes after
        // the Box, so it is drawn on top of the list.
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
        ) {
            Box(contentAlignment = Alignment.TopStart) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,

                    ) {
                    Header(searchGroupViewModel::back, i18n.searchGroupTitle())

                    SearchGroupSearchBar(searchGroupViewModel)
                    Spacer(Modifier.size(10.dp))

                    HorizontalDivider(
                        modifier = Modifier
                            .fillMaxWidth()
                            .width(1.dp)
                    )
                    Spacer(Modifier.size(10.dp))

                    // groups that need a knock request are put into knockGroupModalShownFor
                    SearchGroupResults(
                        searchGroupViewModel,
                        knockGroupModalShownFor,
                    )
                }
            }
            // The modal width leaves a 20dp margin and is capped at 800dp, e.g. a 400dp maxWidth
            // gives 380dp, while a 1000dp maxWidth gives 980dp, capped to 800dp.
            knockGroupModalShownFor.value?.also { group ->
                TextFieldModal(
                    title = i18n.knockRequest(),
                    message = i18n.knockExplanation(),
                    value = reason,
                    okClicked = {
                        searchGroupViewModel.enterGroup(group.roomId, reason.value.text)
                        knockGroupModalShownFor.value = null
                    },
                    cancelClicked = {
                        knockGroupModalShownFor.value = null
                    },
                    okText = i18n.knockLabel(),
                    width = (this@BoxWithConstraints.maxWidth - 20.dp).coerceAtMost(800.dp)
                )
            }
        }
    }
}
