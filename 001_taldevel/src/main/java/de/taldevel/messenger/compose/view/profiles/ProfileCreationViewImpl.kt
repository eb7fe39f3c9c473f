/*
 * Shows a modal dialog where the user types a name for a new profile and then either creates it or
 * cancels. The view model's name, error and can-create values are read as Compose state, so the
 * text field, the error text and the create button recompose when those values change. The create
 * button calls createProfile and then onFinish. Closing the modal and the cancel button call only
 * onFinish.
 */
package de.taldevel.messenger.compose.view.profiles

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.capitalize
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.collectAsTextFieldValueState
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.common.MessengerModal
import de.taldevel.messenger.compose.view.common.MessengerModalButtonRow
import de.taldevel.messenger.compose.view.common.MessengerModalContent
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.components
import de.taldevel.messenger.compose.view.theme.components.ThemedButton
import de.taldevel.trixnity.messenger.multi.ProfileCreationViewModel

class ProfileCreationViewImpl : ProfileCreationView {

    @Composable
    override fun create(
        profileCreationViewModel: ProfileCreationViewModel,
        onFinish: () -> Unit,
    ) {
        val i18n = get<I18nView>()
        // Text field edits are written into this state holder, and collectAsTextFieldValueState
        // decides how they reach the view model's profileName.
        val profileName = profileCreationViewModel.profileName.collectAsTextFieldValueState()
        val error = profileCreationViewModel.error.collectAsState().value
        val canCreateProfile = profileCreationViewModel.canCreateProfile.collectAsState().value

        MessengerModal(
            onClose = onFinish,
            title = i18n.createProfileHeader(),
        ) {
            MessengerModalContent {
                Text(text = i18n.createProfileSelectName(), style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.size(10.dp))
                // Any non-null error from the view model puts the field into its error style,
                // whatever caused that error.
                OutlinedTextField(
                    modifier = Modifier.fillMaxWidth(),
                    value = profileName.value, onValueChange = { profileName.value = it },
                    isError = error != null,
                )
                Spacer(Modifier.size(5.dp))

                // With an error, the gap before the message is 10 dp (5 + 5). Without one, only
                // the 5 dp spacer above remains.
                error?.let {
                    Spacer(Modifier.size(5.dp))
                    Text(text = it, color = MaterialTheme.colorScheme.error)
                }
            }
            // In the primary action, onFinish runs right after createProfile returns, so the same
            // click closes the modal without waiting for later error or canCreateProfile updates.
            MessengerModalButtonRow(secondaryAction = {
                ThemedButton(
                    onClick = { onFinish() },
                    style = MaterialTheme.components.commonButton,
                ) {
                    // Only the first character is upper-cased, following the current locale's
                    // casing rules.
                    Text(i18n.commonCancel().capitalize(Locale.current))
                }
            }, primaryAction = {
                ThemedButton(
                    onClick = {
                        profileCreationViewModel.createProfile()
                        onFinish()
                    },
                    style = MaterialTheme.components.primaryButton,
                    enabled = canCreateProfile,
                ) {
                    Text(i18n.createProfileAction())
                }
            })
        }
    }

}
