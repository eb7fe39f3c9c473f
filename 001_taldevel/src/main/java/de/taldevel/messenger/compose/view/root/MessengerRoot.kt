/*
 * Chooses the whole screen from the messenger state. MessengerRoot watches the multi-messenger's
 * active messenger and profiles, provides a Koin as DI, and wraps everything in the theme and
 * size. MatrixMessengerRoot then picks one screen from four inputs: the clients, the load
 * failures, the accounts still initializing, and a saved set-up flag. Every screen gets its view
 * model from rememberViewModel, which ties it to a resumed lifecycle that is destroyed when that
 * screen leaves the composition. The add-account view model's callback raises the set-up flag and
 * the wizard's callback lowers it, so the wizard appears between adding the first account and the
 * main screen.
 */
package de.taldevel.messenger.compose.view.root

import androidx.compose.material3.MaterialTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import com.arkivanov.decompose.DefaultComponentContext
import com.arkivanov.essenty.lifecycle.LifecycleRegistry
import com.arkivanov.essenty.lifecycle.destroy
import com.arkivanov.essenty.lifecycle.resume
import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.connecting.AddMatrixAccount
import de.taldevel.messenger.compose.view.connecting.MatrixClientInitialization
import de.taldevel.messenger.compose.view.connecting.MatrixClientInitializationFailure
import de.taldevel.messenger.compose.view.profiles.Profiles
import de.taldevel.messenger.compose.view.settings.AccountSetupWizard
import de.taldevel.messenger.compose.view.theme.DefaultMessengerColorScheme
import de.taldevel.messenger.compose.view.theme.MessengerSize
import de.taldevel.trixnity.messenger.MatrixMessenger
import de.taldevel.trixnity.messenger.multi.MatrixMultiMessenger
import de.taldevel.trixnity.messenger.viewmodel.MainViewModelImpl
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContext
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContextImpl
import de.taldevel.trixnity.messenger.viewmodel.connecting.AddMatrixAccountViewModelImpl
import de.taldevel.trixnity.messenger.viewmodel.connecting.MatrixClientInitializationFailureViewModelImpl
import de.taldevel.trixnity.messenger.viewmodel.connecting.MatrixClientInitializationViewModelImpl
import de.taldevel.trixnity.messenger.viewmodel.settings.AccountSetupWizardViewModelImpl
import org.koin.core.Koin

/**
 * The root of the app: the profiles while none is open, then the messenger of the open profile,
 * each with its own Koin as [DI].
 */
@Composable
fun MessengerRoot(matrixMultiMessenger: MatrixMultiMessenger) {
    // Both flows are collected as state, so opening or closing a profile recomposes this root.
    val messenger = matrixMultiMessenger.activeMatrixMessenger.collectAsState().value
    val profiles = matrixMultiMessenger.profiles.collectAsState().value
    // While no messenger is open, the multi-messenger's own Koin is provided, so get lookups under
    // Profiles resolve there. Once a messenger opens, its Koin replaces that one for everything
    // below.
    CompositionLocalProvider(DI provides (messenger?.di ?: matrixMultiMessenger.di)) {
        MaterialTheme(DefaultMessengerColorScheme) {
            MessengerSize {
                Surface(Modifier.fillMaxSize()) {
                    // A null active messenger is the only case that shows the profile list.
                    if (messenger == null) Profiles(matrixMultiMessenger, profiles)
                    else MatrixMessengerRoot(messenger)
                }
            }
        }
    }
}

/**
 * The screens of an open profile: accounts that failed to load, the connecting wizard while the
 * profile has no account, the first sync of new accounts, the account-setup wizard after the first
 * login, then the main screen.
 */
@Composable
fun MatrixMessengerRoot(messenger: MatrixMessenger) {
    val clients = messenger.clients.collectAsState().value
    val failures = messenger.initializationFailures.collectAsState().value
    // This view model is remembered outside the when, so it lives as long as this messenger is
    // shown. That lets its initializingAccounts choose the branch even while another screen is up.
    val initialization = rememberViewModel(messenger.di) { MatrixClientInitializationViewModelImpl(it) }
    val initializing = initialization.initializingAccounts.collectAsState().value
    // The flag is saveable, so it survives recreation. Because it is keyed on the messenger, a
    // different messenger starts again from false.
    val setUp = rememberSaveable(messenger) { mutableStateOf(false) }
    when {
        // The branches are checked in order, so failures win over everything else. For example,
        // with no clients and one failure, the failure screen shows, not the add-account screen.
        failures.isNotEmpty() ->
            MatrixClientInitializationFailure(rememberViewModel(messenger.di) { MatrixClientInitializationFailureViewModelImpl(it) })

        // Its callback raises setUp. Once a client exists and no account is still initializing,
        // the wizard branch is reached instead of the main screen.
        clients.isEmpty() -> AddMatrixAccount(rememberViewModel(messenger.di) { AddMatrixAccountViewModelImpl(it) { setUp.value = true } })
        initializing.isNotEmpty() -> MatrixClientInitialization(initialization)
        // The wizard's callback lowers setUp again, so the next recomposition falls through to
        // MainView.
        setUp.value -> AccountSetupWizard(rememberViewModel(messenger.di) { AccountSetupWizardViewModelImpl(it) { setUp.value = false } })
        else -> MainView(rememberViewModel(messenger.di) { MainViewModelImpl(it) })
    }
}

/**
 * A view model made by [create] with a context of its own, which ends when the caller leaves the
 * composition.
 */
@Composable
fun <T> rememberViewModel(di: Koin, create: (ViewModelContext) -> T): T {
    // The lifecycle is keyed on di, so a new Koin gives a new lifecycle and, through the remember
    // below, a new view model. It is resumed at once, so the component context is active from the
    // start.
    val lifecycle = remember(di) { LifecycleRegistry().apply { resume() } }
    // The lifecycle is destroyed when the caller leaves the composition, and also when a changed
    // di replaces it with a new lifecycle.
    DisposableEffect(lifecycle) { onDispose { lifecycle.destroy() } }
    // The view model is created once per lifecycle. Each call site keeps its own remembered slot,
    // so switching branches in MatrixMessengerRoot destroys the old screen's view model.
    return remember(lifecycle) { create(ViewModelContextImpl(DefaultComponentContext(lifecycle), di)) }
}
