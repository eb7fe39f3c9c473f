/*
 * Draws the three verification shields, each for a user or for a device, each with its own icon,
 * colour and text. Each public composable looks up the texts from DI, picks one text by the level,
 * and passes the icon, text, tint and size to the private VerificationIcon. VerificationIcon wraps
 * the icon in a tooltip, so the same words appear as the tooltip and as the accessibility
 * description.
 */
package de.taldevel.messenger.compose.view.common.icons

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GppBad
import androidx.compose.material.icons.filled.GppMaybe
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.Tooltip
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.messengerColors

/**
 * What a verification icon speaks about; it picks the icon's tooltip text.
 */
enum class VerificationLevel {
    /**
     * Picks the User texts, while DEVICE picks the Device texts. Each icon's `when` over the level
     * is an expression, so adding a value stops compilation until all three icons handle it.
     */
    USER,
    DEVICE,
}

/**
 * Verified: a shield with a tick in the success colour.
 */
@Composable
fun VerifiedIcon(
    level: VerificationLevel,
    size: Dp = 24.dp,
    modifier: Modifier = Modifier,
) {
    // Resolved from DI on every composition. For example, DEVICE here gives
    // verificationIconDeviceVerified() as the tooltip and description.
    val i18n = get<I18nView>()
    VerificationIcon(
        imageVector = Icons.Default.VerifiedUser,
        text = when (level) {
            VerificationLevel.USER -> i18n.verificationIconUserVerified()
            VerificationLevel.DEVICE -> i18n.verificationIconDeviceVerified()
        },
        tint = MaterialTheme.messengerColors.success,
        size = size,
        modifier = modifier,
    )
}

/**
 * Not trusted: a crossed shield in the error colour.
 */
@Composable
fun NotVerifiedIcon(
    level: VerificationLevel,
    size: Dp = 24.dp,
    modifier: Modifier = Modifier,
) {
    // Same shape as VerifiedIcon; only the icon, the error tint and the NotVerified texts differ.
    val i18n = get<I18nView>()
    VerificationIcon(
        imageVector = Icons.Default.GppBad,
        text = when (level) {
            VerificationLevel.USER -> i18n.verificationIconUserNotVerified()
            VerificationLevel.DEVICE -> i18n.verificationIconDeviceNotVerified()
        },
        tint = MaterialTheme.colorScheme.error,
        size = size,
        modifier = modifier,
    )
}

/**
 * Not verified (yet), but not distrusted either: a shield in a muted colour.
 */
@Composable
fun NeutralVerifiedIcon(
    level: VerificationLevel,
    size: Dp = 24.dp,
    modifier: Modifier = Modifier,
) {
    // Same shape again, with the onSurfaceVariant tint and the Neutral texts.
    val i18n = get<I18nView>()
    VerificationIcon(
        imageVector = Icons.Default.GppMaybe,
        text = when (level) {
            VerificationLevel.USER -> i18n.verificationIconUserNeutral()
            VerificationLevel.DEVICE -> i18n.verificationIconDeviceNeutral()
        },
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
        size = size,
        modifier = modifier,
    )
}

/**
 * The icon with [text] as its description and as a tooltip on long press.
 */
@Composable
private fun VerificationIcon(
    imageVector: ImageVector,
    text: String,
    tint: Color,
    size: Dp,
    modifier: Modifier,
) {
    // The caller's modifier goes to the tooltip, not to the icon, so padding or clicks from
    // outside wrap the whole tooltip area.
    Tooltip({ Text(text) }, modifier) {
        // The icon itself only gets the fixed size. The text doubles as contentDescription, so
        // screen readers speak what the tooltip shows.
        Icon(imageVector, contentDescription = text, modifier = Modifier.size(size), tint = tint)
    }
}
