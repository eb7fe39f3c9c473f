/*
 * Renders one member row in room settings by fetching a RoomSettingsMemberListElementView from the
 * Koin container in DI.current and passing every argument on to it. The composable itself draws
 * nothing, so the row's look depends on which implementation the container binds. Also maps a
 * power-level role to its localized label.
 */
package de.taldevel.messenger.compose.view.room.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.viewmodel.room.settings.ChangePowerLevelViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.settings.MemberListElementViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.settings.MemberListViewModel
import net.alvetra.trixnity.core.model.UserId
import org.koin.core.parameter.parametersOf

@Composable
fun RoomSettingsMemberListElement(
    memberListViewModel: MemberListViewModel,
    memberUserId: UserId,
    memberListElementViewModel: MemberListElementViewModel,
    onClick: () -> Unit,
) {
    val koin = DI.current
    // remember keeps the fetched view across recompositions, so the container is queried once
    // while this call stays in the composition, with no qualifier and no parameters.
    val view:  RoomSettingsMemberListElementView = remember {
        koin.get(
            RoomSettingsMemberListElementView::class,
            null
        ) { parametersOf() }
    }
    view.create(memberListViewModel, memberUserId, memberListElementViewModel, onClick)
}

fun getRoomSettingsMemberRoleName(role: ChangePowerLevelViewModel.Role, i18n: I18nView): String {
    // The when has no else branch, so adding a role constant stops compilation here until it gets
    // a label.
    return when (role) {
        ChangePowerLevelViewModel.Role.ADMIN -> i18n.userProfileRoleAdministrator()
        ChangePowerLevelViewModel.Role.MODERATOR -> i18n.userProfileRoleModerator()
        ChangePowerLevelViewModel.Role.USER -> i18n.userProfileRoleUser()
    }
}
