/*
 * One boolean setting row: its label, current value and a callback that receives the new value.
 */
package de.taldevel.messenger.compose.view.settings

data class OptionSettingOption(
    val text: String,
    val explanation: String? = null,
    val value: Boolean,
    val toggle: (Boolean) -> Unit,
    val enabled: Boolean = true
)
