package de.taldevel.messenger.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import de.taldevel.messenger.compose.view.root.MessengerRoot
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Composable
internal fun Lifecycle.observeAsSate(): State<Lifecycle.Event> {
    // ON_ANY means no event received yet; addObserver then delivers events up to the current
    // state.
    val state = remember { mutableStateOf(Lifecycle.Event.ON_ANY) }
    DisposableEffect(this) {
        val observer = LifecycleEventObserver { _, event ->
            state.value = event
        }
        this@observeAsSate.addObserver(observer)
        // A different lifecycle disposes this observer before registering a new one.
        onDispose {
            removeObserver(observer)
        }
    }
    return state
}

/** The app's window: binds the messenger service and shows the root of the messenger. */
class MessengerActivity : ComponentActivity() {
    private val connection = MatrixMessengerServiceConnection()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        connection.bind(this)
        handleSsoRedirect(intent)
        setContent {
            val matrixMultiMessenger = connection.matrixMultiMessenger.collectAsState().value ?: return@setContent
            val lifecycleEvent = lifecycle.observeAsSate().value
            // back in front, the accounts of the open profile sync again
            LaunchedEffect(lifecycleEvent) {
                if (lifecycleEvent == Lifecycle.Event.ON_RESUME) {
                    matrixMultiMessenger.activeMatrixMessenger.value?.startSync()
                }
            }
            MessengerRoot(matrixMultiMessenger)
        }
    }

    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleSsoRedirect(intent)
    }

    /** The SSO redirect `<appId>://sso?loginToken=` hands its token to the login that waits for it. */
    private fun handleSsoRedirect(intent: Intent?) {
        val token = intent?.data?.takeIf { it.host == "sso" }?.getQueryParameter("loginToken") ?: return
        lifecycleScope.launch { connection.matrixMultiMessenger.filterNotNull().first().ssoLoginToken.value = token }
    }

    override fun onDestroy() {
        connection.unbind(this)
        super.onDestroy()
    }
}
