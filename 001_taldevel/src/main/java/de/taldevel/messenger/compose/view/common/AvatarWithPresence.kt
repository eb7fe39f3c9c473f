/*
 * Wraps `Avatar` and adds a presence dot as its overlay. The presence value is mapped to a colour
 * and a localized description; when it has no mapping, no overlay is passed.
 */
package de.taldevel.messenger.compose.view.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.messengerColors
import net.alvetra.trixnity.core.model.events.m.Presence

/**
 * An [Avatar] with a presence dot at its bottom end; a null [presence] shows no dot.
 */
@Composable
fun AvatarWithPresence(
    avatarImage: ByteArray?,
    userInitials: String,
    presence: Presence?,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
) {
    // Looked up through the `DI` composition local, so this must run under a provider of the Koin
    // instance.
    val i18n = get<I18nView>()
    // Builds a pair of dot colour and spoken description. Null and any presence other than these
    // three fall to `else`, so the avatar is drawn without a dot.
    val dot = when (presence) {
        Presence.ONLINE -> MaterialTheme.messengerColors.success to i18n.presenceOnline()
        Presence.UNAVAILABLE -> MaterialTheme.colorScheme.tertiary to i18n.presenceUnavailable()
        Presence.OFFLINE -> MaterialTheme.colorScheme.outline to i18n.presenceOffline()
        else -> null
    }
    // The overlay lambda is created only when there is a dot. Otherwise `Avatar` gets null and
    // invokes nothing.
    Avatar(
        image = avatarImage,
        initials = userInitials,
        modifier = modifier,
        size = size,
        overlayAvatar = dot?.let { (color, description) ->
            {
                // The dot is a quarter of the avatar: 40.dp gives a 10.dp dot in the bottom end
                // corner. The 1.dp border in the surface colour separates it from the image under
                // it.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(size / 4)
                        .clip(CircleShape)
                        .background(color)
                        .border(1.dp, MaterialTheme.colorScheme.surface, CircleShape)
                        .semantics { contentDescription = description },
                )
            }
        },
    )
}
