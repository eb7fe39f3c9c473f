/*
 * Holds one radio choice: its label, a selection check and a select action.
 */
package de.taldevel.messenger.compose.view.common

data class RadioButtonOption(val text: String, val isSelected: () -> Boolean, val onSelect: () -> Unit)
