/*
 * Chooses the gavel colour and tooltip text that BanIcon shows.
 */
package de.taldevel.messenger.compose.view.common.icons

enum class BanIconType {
    Unbannable,

    NotUnbannable,

    Default }
