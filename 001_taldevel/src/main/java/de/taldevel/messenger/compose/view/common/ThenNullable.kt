package de.taldevel.messenger.compose.view.common

import androidx.compose.ui.Modifier

/**
 * Chains [other] like [Modifier.then], or returns this modifier unchanged when [other] is null.
 */
fun Modifier.thenNullable(other: Modifier?): Modifier = if (other != null) then(other) else this
