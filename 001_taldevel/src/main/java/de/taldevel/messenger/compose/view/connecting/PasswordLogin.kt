/*
 * Shows the password-login screen by handing the view model to the PasswordLoginView returned from
 * get, and draws a status strip for the account-adding state. The strip's Box keeps at least 20dp
 * of height even when nothing is drawn inside it.
 */
package de.taldevel.messenger.compose.view.connecting

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.connecting.AddMatrixAccountState
import de.taldevel.trixnity.messenger.viewmodel.connecting.PasswordLoginViewModel

@Composable
fun PasswordLogin(passwordLoginViewModel: PasswordLoginViewModel) {
    // This function only forwards the view model; the screen's actual content comes from the
    // resolved PasswordLoginView implementation.
    get<PasswordLoginView>().create(passwordLoginViewModel)
}

@Composable
fun PasswordLoginState(state: AddMatrixAccountState) {
    Box(modifier = Modifier.defaultMinSize(minHeight = 20.dp)) {
        when (state) {
            AddMatrixAccountState.None -> {}
            AddMatrixAccountState.Connecting -> LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            is AddMatrixAccountState.Failure -> Text(
                state.message,
                color = MaterialTheme.colorScheme.error
            )

            // None and Success draw nothing, so the Box shows only its reserved 20dp of empty
            // space.
            AddMatrixAccountState.Success -> {}
        }
    }
}
