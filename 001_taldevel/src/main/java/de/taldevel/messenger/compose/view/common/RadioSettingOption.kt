/*
 * Describes one setting choice; only text is required, the rest default.
 */
package de.taldevel.messenger.compose.view.common

import androidx.compose.ui.text.TextStyle

data class RadioSettingOption(
    val text: String,
    val explanation: String? = null,
    val enabled: Boolean = true,
    val style: TextStyle? = null,
)
