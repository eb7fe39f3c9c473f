/*
 * Lets the user name a new profile, then creates and selects it, but not under a name that an
 * existing profile already has. The name field, the profile map and a private in-flight flag feed
 * two eager state flows, error and canCreateProfile. createProfile checks canCreateProfile before
 * it launches anything, so a blank name, a taken name or a request already running does nothing.
 */
package de.taldevel.trixnity.messenger.multi

import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.viewmodel.TextFieldViewModel
import de.taldevel.trixnity.messenger.viewmodel.TextFieldViewModelImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.koin.core.Koin

/** Names a new profile, creates it and opens it. */
interface ProfileCreationViewModel {
    val profileName: TextFieldViewModel
    val error: StateFlow<String?>
    val canCreateProfile: StateFlow<Boolean>
    fun createProfile()
}

class ProfileCreationViewModelImpl(
    private val di: Koin,
    private val coroutineScope: CoroutineScope,
) : ProfileCreationViewModel {
    private val matrixMultiMessenger = di.get<MatrixMultiMessenger>()
    private val creating = MutableStateFlow(false)
    override val profileName = TextFieldViewModelImpl()
    /**
     * The check is exact after trimming: " Alice " matches a profile named "Alice", but "alice"
     * does not.
     */
    override val error: StateFlow<String?> = combine(profileName, matrixMultiMessenger.profiles) { name, profiles ->
        if (profiles.values.any { it.displayName == name.text.trim() }) di.get<I18nView>().createProfileNameExists()
        else null
    }.stateIn(coroutineScope, SharingStarted.Eagerly, null)
    override val canCreateProfile: StateFlow<Boolean> = combine(profileName, error, creating) { name, error, creating ->
        name.text.isNotBlank() && error == null && !creating
    }.stateIn(coroutineScope, SharingStarted.Eagerly, false)

    override fun createProfile() {
        if (!canCreateProfile.value) return
        // Set before the launch so that canCreateProfile drops to false while the profile is
        // created and selected.
        creating.value = true
        coroutineScope.launch {
            val profileId = matrixMultiMessenger.createProfile(profileName.value.text.trim())
            matrixMultiMessenger.selectProfile(profileId)
            creating.value = false
        }
    }
}
