/*
 * Provides zoom controls for file-based detail views. Two header buttons step a shared scale state
 * by 0.2, and a pointer modifier changes a zoom state from scroll input. Both clamp the result:
 * the buttons to their given bounds, the modifier always to 0.2 to 4, whatever bounds the buttons
 * use.
 */
package de.taldevel.messenger.compose.view.room.timeline.element.details

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ZoomIn
import androidx.compose.material.icons.outlined.ZoomOut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView

@Composable
fun ZoomButtons(scale: MutableState<Float>, minScale: Float = 0.2f, maxScale: Float = 4f) {
    val i18n = DI.get<I18nView>()
    // The click lambda is remembered with the state and bounds as keys, so it is rebuilt only when
    // one of them changes.
    FileBasedDetailsHeaderButton(
        icon = Icons.Outlined.ZoomIn,
        contentDescription = i18n.commonZoomIn(),
        onClick = remember(scale, minScale, maxScale) {
            { scale.value = (scale.value + 0.2f).coerceIn(minScale, maxScale) }
        },
    )
    // For example, at 0.3 with the default minimum one click gives about 0.1, which is clamped to
    // 0.2.
    FileBasedDetailsHeaderButton(
        icon = Icons.Outlined.ZoomOut,
        contentDescription = i18n.commonZoomOut(),
        onClick = remember(scale, minScale, maxScale) {
            { scale.value = (scale.value - 0.2f).coerceIn(minScale, maxScale) }
        },
    )
}

/**
 * Requests focus on every pointer event and, while [canZoom] is set, changes [zoom] by the vertical scroll delta
 */
fun Modifier.zoomModifier(
    focusRequester: FocusRequester,
    canZoom: MutableState<Boolean>,
    zoom: MutableState<Float>,
): Modifier = this.then(
    Modifier.pointerInput(Unit) {
        awaitPointerEventScope {
            while (true) {
                // The Final pass sees each event after other handlers, and no change is consumed
                // here.
                val event = awaitPointerEvent(PointerEventPass.Final)
                // Focus is requested once per change, so an event with several pointers requests
                // it several times.
                event.changes.forEach { change ->
                    focusRequester.requestFocus()
                    if (canZoom.value) {
                        // Scrolling down (positive y) zooms out, so a wheel delta of 1.0 lowers
                        // zoom by 0.1.
                        val delta = -change.scrollDelta.y * 0.1f
                        zoom.value = (zoom.value + delta).coerceIn(0.2f, 4f)
                    }
                }
            }
        }
    }
)
