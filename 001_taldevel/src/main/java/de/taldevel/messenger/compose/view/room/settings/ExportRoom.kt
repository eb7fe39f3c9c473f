/*
 * Builds the room export screen in Compose. The container pins the export view to the end edge of
 * a full-width box, and the export view is taken from the DI scope and rendered for the given view
 * model. The properties composable lets the user choose plain text or CSV and then a destination.
 * Choosing a destination writes new properties into the view model's properties state, which this
 * composable also collects, so the stored path comes back on the next recomposition.
 */
package de.taldevel.messenger.compose.view.room.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.export.CSVFileBasedExportRoomProperties
import de.taldevel.trixnity.messenger.export.PlainTextFileBasedExportRoomProperties
import de.taldevel.trixnity.messenger.viewmodel.room.settings.ExportRoomViewModel
import io.github.oshai.kotlinlogging.KotlinLogging
import okio.Path

private val log = KotlinLogging.logger { }

@Composable
fun ExportRoomContainer(exportRoomViewModel: ExportRoomViewModel) {
    Box(Modifier.fillMaxWidth().clickable(enabled = false) { }) {
        Box(Modifier.fillMaxHeight().align(Alignment.CenterEnd)) {
            ExportRoom(exportRoomViewModel)
        }
    }
}

@Composable
fun ExportRoom(exportRoomViewModel: ExportRoomViewModel) {
    val scope = DI.current
    // remember fetches the view from the scope once per composition instead of on every
    // recomposition.
    val exportRoomView = remember { scope.get<ExportRoomView>() }
    exportRoomView.create(exportRoomViewModel)
}

@Composable
fun ExportRoomProperties(exportRoomViewModel: ExportRoomViewModel) {
    val scope = DI.current
    val view = remember { scope.get<I18nView>() }
    // collectAsState recomposes this composable whenever the view model's properties change.
    val exportRoomProperties by exportRoomViewModel.properties.collectAsState()
    val targets = listOf(
        "txt" to view.exportRoomTargetPlainText(),
        "csv" to view.exportRoomTargetCsv(),
    )
    // Index into targets, where 0 is txt and 1 is csv. It is local remembered state, so it always
    // starts at plain text, even when the current properties are CSV.
    var target by remember { mutableStateOf(0) }

    Column(Modifier) {
        Row(Modifier.fillMaxWidth().clickable { target = 0 }, verticalAlignment = Alignment.CenterVertically) {
            Text(
                targets[0].second,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelLarge,
            )
            RadioButton(selected = target == 0, onClick = { target = 0 })
        }
        Row(Modifier.fillMaxWidth().clickable { target = 1 }, verticalAlignment = Alignment.CenterVertically) {
            Text(
                targets[1].second,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelLarge,
            )
            RadioButton(selected = target == 1, onClick = { target = 1 })
        }

        Spacer(Modifier.height(20.dp))
        // getOrNull maps an index outside the two entries to null, which falls through to the else
        // branch.
        when (targets.getOrNull(target)?.first) {
            "txt" -> {
                // The safe cast gives null when the current properties are of another type. For
                // example, with CSV properties stored and txt selected, choosing a path builds
                // fresh plain-text properties holding only that path.
                val plainTextProperties = exportRoomProperties as? PlainTextFileBasedExportRoomProperties
                SelectExportDestination(plainTextProperties, "txt") { path ->
                    log.debug { "exporting room as txt to: $path" }
                    // A null path leaves the stored properties unchanged.
                    if (path != null) {
                        // copy keeps the existing plain-text settings and replaces only the path.
                        exportRoomViewModel.properties.value =
                            plainTextProperties?.copy(path = path) ?: PlainTextFileBasedExportRoomProperties(path)
                    }
                }
            }

            "csv" -> {
                // The same cast rule as the txt branch applies here, with plain-text or other
                // properties yielding null.
                val csvProperties = exportRoomProperties as? CSVFileBasedExportRoomProperties
                SelectExportDestination(csvProperties, "csv") { path ->
                    log.debug { "exporting room as csv to: $path" }
                    if (path != null) {
                        // This either copies the CSV settings with the new path or creates CSV
                        // properties from the path alone.
                        exportRoomViewModel.properties.value =
                            csvProperties?.copy(path = path) ?: CSVFileBasedExportRoomProperties(path)
                    }
                }
            }

            else -> {
                log.warn { "invalid room export target" }
            }
        }
    }
}
