/*
 * Contract for a swappable composable run in a RowScope, so implementations can use row-only
 * modifiers.
 */
package de.taldevel.messenger.compose.view.roomlist.header

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.viewmodel.roomlist.AccountViewModel

interface AccountAvatarView {
    @Composable
    fun RowScope.create(accountViewModel: AccountViewModel)
}
