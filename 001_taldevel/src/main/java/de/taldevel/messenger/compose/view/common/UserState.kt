/*
 * Shows one status icon for a user inside a row, picking by priority: blocked first, then banned,
 * then trust level. Each flow is collected as Compose state, so the icon redraws whenever a flow
 * emits. The optional membership and unban flows are only collected when they are passed in.
 */
package de.taldevel.messenger.compose.view.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.Tooltip
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.common.icons.BanIcon
import de.taldevel.messenger.compose.view.common.icons.BanIconType
import de.taldevel.messenger.compose.view.common.icons.NeutralVerifiedIcon
import de.taldevel.messenger.compose.view.common.icons.NotVerifiedIcon
import de.taldevel.messenger.compose.view.common.icons.VerifiedIcon
import de.taldevel.messenger.compose.view.common.icons.VerificationLevel
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.messengerColors

import kotlinx.coroutines.flow.StateFlow

import net.alvetra.trixnity.client.key.UserTrustLevel
import net.alvetra.trixnity.core.model.events.m.room.Membership

@Composable
fun RowScope.UserState(
    userTrustLevelFlow: StateFlow<UserTrustLevel?>,
    isUserBlockedFlow: StateFlow<Boolean>,
    membershipFlow: StateFlow<Membership>? = null,
    canUnbanFlow: StateFlow<Boolean>? = null,
) {
    val userTrustLevel by userTrustLevelFlow.collectAsState()
    val isUserBlocked by isUserBlockedFlow.collectAsState()
    // Without a membership flow this is null, so the ban branch can never be chosen.
    val membership = membershipFlow?.collectAsState()?.value
    // A missing unban flow counts as false, which gives the not-unbannable ban icon.
    val canUnban = canUnbanFlow?.collectAsState()?.value ?: false
    val i18n = DI.get<I18nView>()
    // Blocking wins over everything else, so a user who is both blocked and banned shows only the
    // blocked icon.
    if (isUserBlocked) {
        Tooltip(
            tooltip = {
                TooltipText(i18n.roomHeaderUserIsBlocked())
            },
        ) {
            Icon(
                Icons.Default.Block,
                contentDescription = i18n.roomHeaderUserIsBlocked(),
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.messengerColors.blockedUser,
            )
        }
        // Only this branch adds a trailing 5dp gap after its larger 24dp icon.
        Spacer(Modifier.size(5.dp))
    } else if (membership == Membership.BAN) {
        BanIcon(if (canUnban) BanIconType.Unbannable else BanIconType.NotUnbannable, 16.dp)
    } else {
        when (userTrustLevel) {
            is UserTrustLevel.Unknown -> {
                NeutralVerifiedIcon(VerificationLevel.USER, 16.dp)
            }

            is UserTrustLevel.CrossSigned -> {
                // The explicit cast is needed because Kotlin cannot smart-cast a property read
                // through a delegate.
                if ((userTrustLevel as UserTrustLevel.CrossSigned).verified) {
                    VerifiedIcon(VerificationLevel.USER, 16.dp)
                } else {
                    // A cross-signed but unverified user gets the same neutral icon as an unknown
                    // one.
                    NeutralVerifiedIcon(VerificationLevel.USER, 16.dp)
                }
            }

            null -> {
                // An empty Box keeps this branch drawing nothing when no trust level is present.
                Box {}
            }

            else -> {
                // Every other trust level falls through to the not-verified icon.
                NotVerifiedIcon(VerificationLevel.USER, 16.dp)
            }
        }
    }
}
