package de.taldevel.messenger.compose.view.root

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.profiles.Profiles
import de.taldevel.messenger.compose.view.theme.DefaultMessengerColorScheme
import de.taldevel.trixnity.messenger.MatrixMessenger
import de.taldevel.trixnity.messenger.multi.MatrixMultiMessenger

/**
 * The root of the app: the profiles while none is open, then the messenger of the open profile,
 * each with its own Koin as [DI].
 */
@Composable
fun MessengerRoot(matrixMultiMessenger: MatrixMultiMessenger) {
    val messenger = matrixMultiMessenger.activeMatrixMessenger.collectAsState().value
    val profiles = matrixMultiMessenger.profiles.collectAsState().value
    CompositionLocalProvider(DI provides (messenger?.di ?: matrixMultiMessenger.di)) {
        MaterialTheme(DefaultMessengerColorScheme) {
            Surface {
                if (messenger == null) Profiles(matrixMultiMessenger, profiles)
                else MatrixMessengerRoot(messenger)
            }
        }
    }
}

/** The screens of an open profile. */
@Composable
fun MatrixMessengerRoot(messenger: MatrixMessenger) {
}
