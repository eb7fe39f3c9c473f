/*
 * Declares a pluggable composable that renders profile selection for a given ProfileManager.
 */
package de.taldevel.messenger.compose.view.profiles

import androidx.compose.runtime.Composable

import de.taldevel.trixnity.messenger.multi.ProfileManager

interface ProfileSelectionView {
    @Composable
    fun create(profileManager: ProfileManager)
}
