/*
 * Two values that tell a close-style header button from a back-style one.
 */
package de.taldevel.messenger.compose.view.common

enum class HeaderBackButtonType {
    CLOSE,
    BACK,
}
