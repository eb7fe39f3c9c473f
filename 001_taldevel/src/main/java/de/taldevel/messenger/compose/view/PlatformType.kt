/*
 * Lists the three platform kinds: desktop, web and Android.
 */
package de.taldevel.messenger.compose.view

enum class PlatformType {
    DESKTOP,
    WEB,
    ANDROID
}
