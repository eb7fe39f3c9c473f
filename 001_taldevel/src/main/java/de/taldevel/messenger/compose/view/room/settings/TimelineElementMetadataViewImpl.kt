/*
 * Shows the metadata of one timeline element in a side pane, with a button that steps back through
 * a history of related elements. The history list and the shown holder live in remembered Compose
 * state. One effect fills the history from the view model's flow, and a second takes its last
 * entry as the first holder. Each back click moves the last remaining entry into the holder, and
 * the rest of the path is printed below as class names.
 */
package de.taldevel.messenger.compose.view.room.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.taldevel.messenger.compose.view.common.HeaderBackButtonType
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.room.timeline.element.TimelineElementViewSelector
import de.taldevel.trixnity.messenger.viewmodel.room.settings.TimelineElementMetadataViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementHolderViewModel

class TimelineElementMetadataViewImpl : TimelineElementMetadataView {
    @Composable
    override fun create(
        viewModel: TimelineElementMetadataViewModel,
        closeOnBack: Boolean,
        isBackStacked: Boolean,
    ) {
        val view = get<I18nView>()
        val selector = get<TimelineElementViewSelector>()
        // Holds the entries not yet shown. Both the collecting effect and the code below write to
        // it.
        val history: MutableState<List<TimelineElementHolderViewModel>> = remember { mutableStateOf(emptyList()) }
        // The element shown: the last of the history when it comes, then each one the back
        // button pops.
        var holder: TimelineElementHolderViewModel? by remember { mutableStateOf(null) }
        // Null while no holder is chosen, so the name text further down shows an empty string.
        val sender = holder?.sender?.collectAsState()?.value
        val state = rememberScrollState()
        // Keyed on Unit, so collection starts once when the pane enters composition and is
        // cancelled when it leaves.
        LaunchedEffect(Unit) { historyCollectionEffect(viewModel, selector, history) }
        // Reruns each time the list changes, but only the first run with a non-empty list picks a
        // holder: [A, B, C] gives holder C and history [A, B]. The dropLast starts another run,
        // which does nothing because holder is set.
        LaunchedEffect(history.value) { if (holder == null) history.value.lastOrNull()?.let { holder = it; history.value = history.value.dropLast(1) } }
        // The header shows a back arrow when the pane is stacked or closeOnBack is false, and a
        // close icon otherwise. Both call viewModel.back().
        ExtrasPaneHeader(
            view.timelineElementMetadataTitle(),
            null,
            { viewModel.back() },
            if (isBackStacked || !closeOnBack) HeaderBackButtonType.BACK else HeaderBackButtonType.CLOSE,
        ) {
            Column(
                Modifier.padding(start = 8.dp, end = 8.dp).fillMaxSize().verticalScroll(state = state),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                holder?.let { MetadataTable(view, it, viewModel) }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1F) lets this row take the width left over, which pushes the sender
                    // name to the end.
                    Row(
                        modifier = Modifier.fillMaxWidth().weight(1F),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Continuing from [A, B]: one click shows B and leaves [A]. A second click
                        // shows A and leaves an empty list, which disables the button.
                        Button(
                            onClick = {
                                holder = history.value.lastOrNull()
                                history.value = history.value.dropLast(1)
                            },
                            modifier = Modifier,
                            enabled = history.value.isNotEmpty(),
                        ) {
                            Icon(
                                imageVector = Icons.Default.ChevronLeft,
                                contentDescription = view.timelineElementMetadataRelationToElementBackTo(),
                            )
                            Text(view.timelineElementMetadataRelationToElementBackTo())
                        }
                    }
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = sender?.name ?: "",
                            modifier = Modifier.padding(top = 16.dp),
                            style = MaterialTheme.typography.headlineSmall
                        )
                    }
                }
                // Hidden once every entry has been moved into the holder.
                if (history.value.isNotEmpty()) {
                    Text(view.timelineElementMetadataRelationToElement(), style = MaterialTheme.typography.headlineSmall)
                    Text(view.timelineElementMetadataRelationPath())
                    // Reversed so the nearest entry comes first: [A, B] prints B's class name,
                    // then " <- ", then A's. An element whose value is null adds an empty name.
                    Row { Text(history.value.reversed().joinToString(" <- ") { it.element.value?.let { element -> element::class.simpleName }.orEmpty() }) }
                }
            }
        }
    }
}
