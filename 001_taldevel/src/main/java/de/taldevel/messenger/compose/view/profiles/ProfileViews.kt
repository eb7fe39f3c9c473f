package de.taldevel.messenger.compose.view.profiles

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.common.CenteredElement
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.components
import de.taldevel.messenger.compose.view.theme.components.ThemedButton
import de.taldevel.trixnity.messenger.multi.MatrixMultiMessenger
import de.taldevel.trixnity.messenger.multi.MatrixMultiMessengerProfileSettings
import de.taldevel.trixnity.messenger.multi.ProfileCreationViewModel
import de.taldevel.trixnity.messenger.multi.ProfileManager
import kotlinx.coroutines.launch

/** Whether the profile creation shows although profiles exist. */
val ShowProfileCreation = compositionLocalOf<MutableState<Boolean>> { mutableStateOf(false) }

interface ProfileCreationView {
    @Composable
    fun create(profileCreationViewModel: ProfileCreationViewModel, onFinish: () -> Unit)
}

@Composable
fun ProfileCreation(profileCreationViewModel: ProfileCreationViewModel, onFinish: () -> Unit) {
    get<ProfileCreationView>().create(profileCreationViewModel, onFinish)
}

@Composable
fun ProfileSelection(matrixMultiMessenger: MatrixMultiMessenger) {
    get<ProfileSelectionView>().create(matrixMultiMessenger.profileManager)
}

class ProfilesViewImpl : ProfilesView {
    @Composable
    override fun create(
        matrixMultiMessenger: MatrixMultiMessenger,
        existingProfiles: Map<String, MatrixMultiMessengerProfileSettings>,
    ) {
        if (matrixMultiMessenger.configuration.singleProfileMode) createAndUseDefaultUserProfile(matrixMultiMessenger)
        else CompositionLocalProvider(ShowProfileCreation provides remember { mutableStateOf(false) }) {
            createOrSelectManualUserProfile(matrixMultiMessenger, existingProfiles)
        }
    }
}

class ProfileSelectionViewImpl : ProfileSelectionView {
    @Composable
    override fun create(profileManager: ProfileManager) {
        val i18n = get<I18nView>()
        val profiles = profileManager.profiles.collectAsState().value
        val showProfileCreation = ShowProfileCreation.current
        val coroutineScope = rememberCoroutineScope()
        CenteredElement {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(i18n.selectProfileHeader(), style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.height(16.dp))
                profiles.entries.sortedBy { it.value.displayName }.forEach { (profileId, settings) ->
                    ThemedButton(
                        onClick = { coroutineScope.launch { profileManager.selectProfile(profileId) } },
                        style = MaterialTheme.components.commonButton,
                    ) { Text(settings.displayName) }
                }
                Spacer(Modifier.height(16.dp))
                ThemedButton(
                    onClick = { showProfileCreation.value = true },
                    style = MaterialTheme.components.primaryButton,
                ) { Text(i18n.createProfileHeader()) }
            }
        }
    }
}
