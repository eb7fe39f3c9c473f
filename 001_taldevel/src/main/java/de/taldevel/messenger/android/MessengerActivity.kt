package de.taldevel.messenger.android

import androidx.compose.runtime.Composable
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
