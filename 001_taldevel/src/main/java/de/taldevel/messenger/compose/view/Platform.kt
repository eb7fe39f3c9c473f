/*
 * Provides the Android versions of shared view helpers: scrollbars that draw nothing, a Material 3
 * tooltip, a clipboard copy, and pointer modifiers that return their receiver. Tooltip hands its
 * content to TooltipBox and wraps the tooltip slot in ThemedPlainTooltip. copyToClipboard finds
 * the activity through Koin when called, so it does nothing until an ActivityGetter is registered.
 */
package de.taldevel.messenger.compose.view

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.core.content.ContextCompat
import de.taldevel.messenger.compose.view.theme.components.ThemedPlainTooltip
import de.taldevel.trixnity.messenger.util.ActivityGetter
import org.koin.core.Koin

/**
 * All four scrollbar overloads have empty bodies, so none draws anything and enabled has no
 * effect.
 */
@Composable
fun VerticalScrollbar(modifier: Modifier, scrollState: ScrollState) {
}

@Composable
fun VerticalScrollbar(modifier: Modifier, lazyListState: LazyListState, enabled: Boolean = true) {
}

@Composable
fun HorizontalScrollbar(modifier: Modifier, scrollState: ScrollState) {
}

@Composable
fun HorizontalScrollbar(modifier: Modifier, lazyListState: LazyListState, enabled: Boolean = true) {
}

// modifier, timeoutMillis and onDismiss are not used on Android
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Tooltip(
    tooltip: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    timeoutMillis: Int = 1500,
    onDismiss: (() -> Unit)? = null,
    enableUserInput: Boolean = true,
    content: @Composable () -> Unit,
) {
    // enableUserInput is the only caller option passed on to TooltipBox.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = {
            ThemedPlainTooltip {
                tooltip()
            }
        },
        state = rememberTooltipState(),
        enableUserInput = enableUserInput,
    ) {
        content()
    }
}

suspend fun copyToClipboard(value: String, di: Koin) {
    // A missing ActivityGetter binding or a null result from it leaves context null, and the copy
    // is skipped without an error.
    val context = di.getOrNull<ActivityGetter>()?.invoke()?.applicationContext
    if (context != null) {
        // getSystemService can return null, so the clip is set only through a safe call.
        val clipboardManager = ContextCompat.getSystemService(context, ClipboardManager::class.java)
        // The label is fixed; copying "abc" puts the plain text "abc" on the primary clip in place
        // of its previous content.
        val clip = ClipData.newPlainText("copy", value)
        clipboardManager?.setPrimaryClip(clip)
    }
}

/**
 * enabled has no effect here.
 */
fun Modifier.buttonPointerModifier(enabled: Boolean = true): Modifier = this

/**
 * Pointer events are not handled on Android; the modifier is returned unchanged.
 */
fun Modifier.pointerEventWrapper(
    eventType : PointerEventType,
    pass : PointerEventPass,
    onEvent : AwaitPointerEventScope.(PointerEvent) -> Unit
) : Modifier = this

/**
 * Platform filter for hover events; no filtering on Android.
 */
fun Modifier.pointerMoveFilter(onEnter: () -> Boolean, onExit: () -> Boolean): Modifier = this
