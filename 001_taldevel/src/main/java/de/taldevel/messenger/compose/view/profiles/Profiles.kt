/*
 * Composable entry points for the profile screens. Profiles hands the whole screen to a
 * ProfilesView implementation, while createOrSelectManualUserProfile switches between selecting an
 * existing profile and creating a new one, driven by the profile map and the shared
 * ShowProfileCreation flag. createAndUseDefaultUserProfile emits no UI of its own and only starts
 * the single-mode messenger once.
 */
package de.taldevel.messenger.compose.view.profiles

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.multi.MatrixMultiMessenger
import de.taldevel.trixnity.messenger.multi.MatrixMultiMessengerProfileSettings
import de.taldevel.trixnity.messenger.multi.ProfileCreationViewModelImpl
import de.taldevel.trixnity.messenger.multi.singleModeMatrixMessenger

import kotlinx.coroutines.flow.first

@Composable
fun Profiles(
    matrixMultiMessenger: MatrixMultiMessenger,
    existingProfiles: Map<String, MatrixMultiMessengerProfileSettings>
) {
    // Resolves the implementation through get and passes both arguments through unchanged.
    get<ProfilesView>().create(matrixMultiMessenger, existingProfiles)
}

@Composable
fun createOrSelectManualUserProfile(
    matrixMultiMessenger: MatrixMultiMessenger,
    existingProfiles: Map<String, MatrixMultiMessengerProfileSettings>
) {
    val di = DI.current
    val coroutineScope = rememberCoroutineScope()
    // remember without keys keeps one view model for as long as this call stays in composition,
    // bound to the composition's coroutine scope.
    val profileCreationViewModel = remember { ProfileCreationViewModelImpl(di, coroutineScope) }
    val showProfileCreation = ShowProfileCreation.current
    // Without any profiles, or when explicitly requested, show the creation screen instead of the selection.
    if (existingProfiles.isNotEmpty() && !showProfileCreation.value) {
        ProfileSelection(matrixMultiMessenger)
    } else {
        // Resetting the flag on completion brings the selection back, but only when
        // existingProfiles is non-empty on the next recomposition.
        ProfileCreation(profileCreationViewModel) { showProfileCreation.value = false }
    }
}

@Composable
fun createAndUseDefaultUserProfile(matrixMultiMessenger: MatrixMultiMessenger) {
    // The Unit key runs this once on entering composition, and it is cancelled if the composable
    // leaves.
    LaunchedEffect(Unit) {
        // first() suspends until the flow emits once, then stops collecting.
        singleModeMatrixMessenger(matrixMultiMessenger).first()
    }
}
