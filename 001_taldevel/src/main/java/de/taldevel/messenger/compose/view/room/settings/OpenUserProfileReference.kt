/*
 * Adapts a metadata view model into a plain function from user id to action, so it can be passed
 * wherever a callback is expected.
 */
package de.taldevel.messenger.compose.view.room.settings

import de.taldevel.trixnity.messenger.viewmodel.room.settings.TimelineElementMetadataViewModel
import net.alvetra.trixnity.core.model.UserId

internal class OpenUserProfileReference(
    private val viewModel: TimelineElementMetadataViewModel,
) : (UserId) -> Unit {
    /**
     * Each call forwards straight to openUserProfile.
     */
    override fun invoke(userId: UserId) = viewModel.openUserProfile(userId)
}
