package de.taldevel.messenger.compose.view.uia

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

import de.taldevel.messenger.compose.view.get

/**
 * The content lambda has BoxScope as its receiver, so it may use align and matchParentSize.
 */
@Composable
fun UiaModalBox(
	content: @Composable (BoxScope.() -> Unit)
) {
	// resolve the platform-specific implementation from the DI container
	val view = get<UiaModalBoxView>()
	view.create(
		content,
	)
}
