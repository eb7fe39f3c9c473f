package de.taldevel.messenger.compose.view.roomlist.create

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import io.github.oshai.kotlinlogging.KotlinLogging

private val log = KotlinLogging.logger { }

/**
 * A column with a [header] followed by a [body].
 * If the height of the [header] exceeds [percentage] of the total height
 * of the available room on screen, the whole column becomes vertically scrollable.
 *
 * The [body] receives a parameter of true when the column is not scrollable, false otherwise.
 */
@Composable
fun LimitedSizeStickyHeaderColumn(
    modifier: Modifier = Modifier,
    percentage: Float = 0.5f,
    header: @Composable ColumnScope.() -> Unit,
    body: @Composable ColumnScope.(scrolled: Boolean) -> Unit,
) {
    BoxWithConstraints {
        val density = LocalDensity.current
        var height by remember { mutableStateOf(0.dp) }

        // Height starts at 0.dp, so the first pass is never limited until the header reports its
        // size. With a maxHeight of 800dp and the default 0.5, scrolling starts once the header
        // exceeds 400dp.
        val limited = height > this.maxHeight * percentage
        val scrollState = rememberScrollState()
        val scrolledModifier = remember(limited) {
            if (limited) modifier.verticalScroll(scrollState)
            else modifier
        }

        Column(
            modifier = scrolledModifier,
        ) {
            // Only the header is wrapped and measured, so the body's height never counts toward
            // the limit.
            Column(
                modifier = Modifier.onGloballyPositioned { coordinates ->
                    height = density.run { coordinates.size.height.toDp() }
                },
            ) {
                header()
            }
            // Passes true while the column is not scrollable.
            body(!limited)
        }
    }
}
