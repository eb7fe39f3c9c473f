/*
 * Shows a title above a text field whose text comes from the view model, and picks one of three
 * layouts: a loading spinner, an editable row, or a read-only field with a help icon. In the
 * editable row, pressing the field while not editing calls startEdit, which enables typing and
 * shows cancel and approve buttons on either side of the field. The isEdit, isLoading and text
 * states are collected from the view model, so these switches follow its flows rather than local
 * state.
 */
package de.taldevel.messenger.compose.view.common

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.Tooltip
import de.taldevel.messenger.compose.view.collectAsTextFieldValueState
import de.taldevel.messenger.compose.view.common.icons.HelpIcon
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.components
import de.taldevel.messenger.compose.view.theme.components.ThemedIconButton
import de.taldevel.trixnity.messenger.viewmodel.ApprovableTextFieldViewModel

@Composable
fun ApprovableTextField(
    viewModel: ApprovableTextFieldViewModel,
    approvable: Boolean,
    title: String = "",
    placeholder: String = "",
    help: String = "",
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default
) {
    val koin = DI.current
    // remember keeps the I18nView from the Koin lookup across recompositions instead of fetching
    // it again each time.
    val i18n = remember { koin.get<I18nView>() }
    val isEdit by viewModel.isEdit.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    // Declared with var so that assigning textFieldValue in onValueChange goes through the setter
    // of the state returned by collectAsTextFieldValueState.
    var textFieldValue by viewModel.collectAsTextFieldValueState()

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = title, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.size(10.dp))

        // Loading is checked first, so while isLoading is true no field is shown, whatever the
        // value of approvable.
        if (isLoading) {
            LoadingSpinner()
        } else if (approvable) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The cancel button is only composed in edit mode and sits to the left of the
                // field, with a spacer keeping it apart.
                if (isEdit) {
                    Tooltip(tooltip = { Text(i18n.commonCancel()) }) {
                        ThemedIconButton(
                            onClick = viewModel::cancelEdit,
                            style = MaterialTheme.components.commonIconButton,
                        ) {
                            Icon(Icons.Outlined.Clear, i18n.commonCancel())
                        }
                    }
                    Spacer(Modifier.size(10.dp))
                }
                // weight(1F, true) gives the field all the row width left after the optional
                // buttons, so the approve button ends up at the right edge.
                OutlinedTextField(
                    value = textFieldValue,
                    onValueChange = {
                        textFieldValue = it
                    },
                    modifier = Modifier
                        .weight(1F, true)
                        .pointerInput(Unit) {
                            // pressing the field while not editing switches into edit mode
                            detectTapGestures(
                                onPress = { if (isEdit.not()) viewModel.startEdit() },
                            )
                        },
                    enabled = isEdit,
                    placeholder = { Text(placeholder) },
                    keyboardOptions = keyboardOptions,
                    colors = TextFieldDefaults.colors(
                        disabledTextColor = MaterialTheme.colorScheme.surfaceTint,
                    ),
                )
                // The approve button mirrors the cancel button on the right side: it appears only
                // in edit mode, calls approveEdit and uses the rename string as its tooltip and
                // icon description.
                if (isEdit) {
                    Spacer(Modifier.size(10.dp))
                    Tooltip(tooltip = { Text(i18n.commonRename()) }) {
                        ThemedIconButton(
                            onClick = viewModel::approveEdit,
                            style = MaterialTheme.components.commonIconButton,
                        ) {
                            Icon(Icons.Default.Check, i18n.commonRename())
                        }
                    }
                }
            }
        } else {
            // Without fillMaxWidth or weight, this read-only row only takes the width its field
            // and help icon need.
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The field is disabled and onValueChange ignores input, so the text shown here
                // only changes when the view model's value changes.
                OutlinedTextField(
                    value = textFieldValue,
                    onValueChange = { },
                    enabled = false,
                )
                // The help text is passed through as given, and it defaults to an empty string
                // when the caller supplies none.
                HelpIcon(help)
            }
        }
    }
}
