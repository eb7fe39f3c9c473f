/*
 * Holds the theme's named component styles and the roles that screens ask for. A ThemeComponents
 * implementation, resolved through get, builds a ComponentStyles from the current Material theme.
 * MaterialTheme.components calls get and create on every read and caches nothing. The role getters
 * map each screen role onto one stored style, so a role can be pointed at another style here
 * without touching the screens that use it.
 */
package de.taldevel.messenger.compose.view.theme

import androidx.compose.material3.IconToggleButtonColors
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.theme.components.ButtonStyle
import de.taldevel.messenger.compose.view.theme.components.FloatingActionButtonStyle
import de.taldevel.messenger.compose.view.theme.components.IconButtonStyle
import de.taldevel.messenger.compose.view.theme.components.InputAreaStyle
import de.taldevel.messenger.compose.view.theme.components.SurfaceStyle
import de.taldevel.messenger.compose.view.theme.components.TooltipStyle

/**
 * Builds the styles of the themed components from the current Material theme.
 */
interface ThemeComponents {
    @Composable
    fun create(): ComponentStyles
}

data class ComponentStyles(
    val primaryButtonStyle: ButtonStyle,
    val secondaryButtonStyle: ButtonStyle,
    val tertiaryButtonStyle: ButtonStyle,
    val dangerButtonStyle: ButtonStyle,
    val primaryIconButtonStyle: IconButtonStyle,
    val secondaryIconButtonStyle: IconButtonStyle,
    val tertiaryIconButtonStyle: IconButtonStyle,
    val dangerIconButtonStyle: IconButtonStyle,
    val primaryFabStyle: FloatingActionButtonStyle,
    val secondaryFabStyle: FloatingActionButtonStyle,
    val buttonSecondaryStyle: SurfaceStyle,
    val buttonBigGrauStyle: SurfaceStyle,
    val buttonBigStyle: SurfaceStyle,
    val buttonBigGrauBorderStyle: SurfaceStyle,
    val buttonSmallStyle: SurfaceStyle,
    val buttonSmallGrauStyle: SurfaceStyle,
    val squareAvatarStyle: SurfaceStyle,
    val baseButtonStyle: ButtonStyle,
    val containerShadowedStyle: SurfaceStyle,
    val messageInputStyle: InputAreaStyle,
    val sendButtonStyle: SurfaceStyle,
    val backButtonStyle: IconButtonStyle,
    val selectableChipStyle: SurfaceStyle,
    val selectedChipStyle: SurfaceStyle,
    val welcomeChipStyle: SurfaceStyle,
    val quotationStyle: SurfaceStyle,
    val snackbarStyle: TooltipStyle,
) {
    // the roles that the screens ask for
    val primaryButton get() = primaryButtonStyle
    /**
     * commonButton uses the secondary style, while commonIconButton below uses the tertiary one.
     * The role names do not follow the style ranks.
     */
    val commonButton get() = secondaryButtonStyle
    val destructiveButton get() = dangerButtonStyle
    val primaryIconButton get() = primaryIconButtonStyle
    val commonIconButton get() = tertiaryIconButtonStyle
    /**
     * Built anew from the send surface style on every read. Its colour pair fills the normal,
     * disabled and checked slots of IconToggleButtonColors alike, so the button looks the same in
     * every state. filled is true, so ThemedIconButton draws the container in the surface's shape.
     */
    val sendButton
        get() = IconButtonStyle(
            IconToggleButtonColors(
                sendButtonStyle.color, sendButtonStyle.contentColor, sendButtonStyle.color, sendButtonStyle.contentColor,
                sendButtonStyle.color, sendButtonStyle.contentColor,
            ),
            sendButtonStyle.shape,
            filled = true,
        )
    /**
     * The input role and its surrounding surface come from two separate styles: the message input
     * style and the shadowed container style.
     */
    val inputArea get() = messageInputStyle
    val inputAreaSurface get() = containerShadowedStyle
    val timeline get() = buttonSecondaryStyle
    val roomListSelection get() = selectedChipStyle
}

val MaterialTheme.components: ComponentStyles
    @Composable
    get() = get<ThemeComponents>().create()
