/*
 * Centres its content in all the space it is given.
 */
package de.taldevel.messenger.compose.view.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Fills the available space and centres [content] in it.
 */
@Composable
fun CenteredElement(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // `fillMaxSize` comes after the caller's modifier, so it fills whatever size bounds the caller
    // set.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
        content = content,
    )
}
