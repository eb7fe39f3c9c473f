package de.taldevel.messenger.compose.view.theme

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.VideoFile
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.getOrNull
import de.taldevel.trixnity.messenger.MatrixMessengerSettingsHolder
import net.alvetra.trixnity.core.model.UserId

/**
 * The accent colour of the app, used where the settings hold none.
 */
interface DefaultAccentColor {
    val value: Color
}

/**
 * Colours beyond Material's roles.
 */
data class MessengerColors(
    val blockedUser: Color,
    val metaDataPreview: Color,
    val success: Color,
) {
    /** A colour for the name of [userId], the same one for a user every time. */
    fun getUserColor(userId: UserId): Color = userColors[userId.full.hashCode().mod(userColors.size)]
}

private val userColors = listOf(0xFF1E88E5, 0xFF8E24AA, 0xFF43A047, 0xFFF4511E, 0xFF00897B, 0xFFD81B60).map { Color(it) }

data class MessengerIcons(
    val typeAudio: ImageVector,
    val typeImage: ImageVector,
    val typeVideo: ImageVector,
)

data class MessengerDpConstants(
    val small: Dp,
)

val MaterialTheme.messengerColors: MessengerColors
    @Composable
    get() = MessengerColors(
        blockedUser = colorScheme.error,
        metaDataPreview = colorScheme.onSurfaceVariant,
        success = Color(0xFF2E7D32),
    )

val MaterialTheme.messengerIcons: MessengerIcons
    get() = MessengerIcons(Icons.Default.AudioFile, Icons.Default.Image, Icons.Default.VideoFile)

val MaterialTheme.messengerDpConstants: MessengerDpConstants
    get() = MessengerDpConstants(small = 8.dp)

/**
 * The font size of this style as a size in dp, e.g. for an icon beside text of this style.
 */
@Composable
fun TextStyle.getDp(): Dp = with(LocalDensity.current) { fontSize.toDp() }

@Composable
@JvmName("getDpOf")
fun getDp(style: TextStyle): Dp = style.getDp()

/**
 * Scales [content] by the UI size of the settings.
 */
@Composable
fun MessengerSize(content: @Composable () -> Unit) {
    val size = getOrNull<MatrixMessengerSettingsHolder>()?.collectAsState()?.value?.base?.uiSize ?: 1f
    val density = LocalDensity.current
    CompositionLocalProvider(LocalDensity provides Density(density.density * size, density.fontScale), content = content)
}
