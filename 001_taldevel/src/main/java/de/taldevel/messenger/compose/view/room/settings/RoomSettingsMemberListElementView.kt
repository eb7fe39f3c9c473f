/*
 * Declares the contract that RoomSettingsMemberListElement resolves through dependency injection,
 * so each platform or theme can supply its own member row.
 */
package de.taldevel.messenger.compose.view.room.settings

import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.viewmodel.room.settings.MemberListElementViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.settings.MemberListViewModel
import net.alvetra.trixnity.core.model.UserId

/**
 * The create implementation receives the caller's arguments unchanged and must invoke onClick
 * itself.
 */
interface RoomSettingsMemberListElementView {
    @Composable
    fun create(
        memberListViewModel: MemberListViewModel,
        memberUserId: UserId,
        memberListElementViewModel: MemberListElementViewModel,
        onClick: () -> Unit,
    )
}
