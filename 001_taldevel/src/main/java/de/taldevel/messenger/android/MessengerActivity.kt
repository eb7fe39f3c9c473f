package de.taldevel.messenger.android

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

    override fun onDestroy() {
        connection.unbind(this)
        super.onDestroy()
    }
}
