/*
 * Builds the app's whole set of component styles: buttons, icon buttons, floating action buttons,
 * surfaces, the message input, chips and a tooltip-based snackbar. Each style comes from a factory
 * call on ButtonStyle, IconButtonStyle, FloatingActionButtonStyle, SurfaceStyle, InputAreaStyle or
 * TooltipStyle. Most of those calls are fed colors, shapes and type read from MaterialTheme at the
 * moment of the call. The single create method gathers every style into one ComponentStyles value.
 * It reads composition locals, so it can only run inside a composition, and its result follows
 * whichever MaterialTheme encloses that call.
 */
package de.taldevel.messenger.compose.view.theme

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TooltipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.theme.components.ButtonStyle
import de.taldevel.messenger.compose.view.theme.components.FloatingActionButtonStyle
import de.taldevel.messenger.compose.view.theme.components.IconButtonStyle
import de.taldevel.messenger.compose.view.theme.components.InputAreaStyle
import de.taldevel.messenger.compose.view.theme.components.SurfaceStyle
import de.taldevel.messenger.compose.view.theme.components.TooltipStyle

/**
 * Holds no fields, so one instance can serve any number of create calls, and each call computes
 * its styles anew. Most colors come from MaterialTheme.colorScheme and change with the active
 * scheme. secondaryFabStyle, sendButtonStyle, backButtonStyle and quotationStyle instead use fixed
 * Color constants for their containers, and those look the same under any scheme. Both FAB styles
 * are 40.dp and set the default, pressed, focused and hovered elevations to 0.dp, so they stay
 * flat in each of those states. primaryFabStyle's container is primaryContainer at alpha 0.75.
 */
class ThemeComponentsImpl : ThemeComponents {

    @Composable
    override fun create(): ComponentStyles = ComponentStyles(

        primaryButtonStyle = ButtonStyle.filled(
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
            ),
        ),

        secondaryButtonStyle = ButtonStyle.filled(
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.secondaryContainer,
                contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
            ),
        ),

        tertiaryButtonStyle = ButtonStyle.outlined(),

        dangerButtonStyle = ButtonStyle.filled(
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.error,
                contentColor = MaterialTheme.colorScheme.onError,
            ),
        ),

        primaryIconButtonStyle = IconButtonStyle.filled(
            colors = IconButtonDefaults.filledIconToggleButtonColors(
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
            ),
        ),

        secondaryIconButtonStyle = IconButtonStyle.filled(
            colors = IconButtonDefaults.filledIconToggleButtonColors(
                containerColor = MaterialTheme.colorScheme.secondary,
                contentColor = MaterialTheme.colorScheme.onSecondary,
            ),
        ),

        tertiaryIconButtonStyle = IconButtonStyle.default(),

        dangerIconButtonStyle = IconButtonStyle.default(
            colors = IconButtonDefaults.iconToggleButtonColors(
                contentColor = MaterialTheme.colorScheme.error,
            ),
        ),

        primaryFabStyle = FloatingActionButtonStyle.default(
            size = 40.dp,
            containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.75f),
            elevation = FloatingActionButtonDefaults.elevation(
                defaultElevation = 0.dp,
                pressedElevation = 0.dp,
                focusedElevation = 0.dp,
                hoveredElevation = 0.dp,
            ),
        ),

        secondaryFabStyle = FloatingActionButtonStyle.default(
            size = 40.dp,
            containerColor = Color.LightGray,
            elevation = FloatingActionButtonDefaults.elevation(
                defaultElevation = 0.dp,
                pressedElevation = 0.dp,
                focusedElevation = 0.dp,
                hoveredElevation = 0.dp,
            ),
        ),

        buttonSecondaryStyle = SurfaceStyle.default(),

        buttonBigGrauStyle = SurfaceStyle.default(
            shape = RoundedCornerShape(4.dp),
            backgroundColor = MaterialTheme.colorScheme.background,
            contentColor = MaterialTheme.colorScheme.onBackground,
        ),

        buttonBigStyle = SurfaceStyle.default(
            shape = MaterialTheme.shapes.medium,
            borderWidth = 4.dp,
            shadowElevation = 4.dp,
        ),

        buttonBigGrauBorderStyle = SurfaceStyle.default(
            backgroundColor = MaterialTheme.colorScheme.surfaceContainerLow,
            borderWidth = 4.dp,
        ),

        buttonSmallStyle = SurfaceStyle.default(
            backgroundColor = MaterialTheme.colorScheme.surface,
            borderWidth = 8.dp,
        ),

        buttonSmallGrauStyle = SurfaceStyle.default(),

        squareAvatarStyle = SurfaceStyle.default(
            backgroundColor = MaterialTheme.colorScheme.primaryContainer,
            contentColor = MaterialTheme.colorScheme.onBackground,
        ),

        baseButtonStyle = ButtonStyle.filled(
            elevation = null,
            contentPadding = PaddingValues(0.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.Transparent,
                contentColor = MaterialTheme.colorScheme.onSurface,
                disabledContainerColor = Color.Transparent,
                disabledContentColor = MaterialTheme.colorScheme.onSurface,
            ),
        ),

        containerShadowedStyle = SurfaceStyle.default(
            backgroundColor = MaterialTheme.colorScheme.surface,
            borderWidth = 8.dp,
        ),

        messageInputStyle = InputAreaStyle.default(
            shape = RoundedCornerShape(8.dp),
            textStyle = MaterialTheme.typography.bodyMedium,
            textFieldColors = TextFieldDefaults.colors(
                cursorColor = MaterialTheme.colorScheme.onSurface,
                unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                errorContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                unfocusedIndicatorColor = Color.Transparent,
                disabledIndicatorColor = Color.Transparent,
                focusedIndicatorColor = Color.Transparent,
                errorIndicatorColor = Color.Transparent,
                focusedPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(
                    alpha = .4f,
                ),
                unfocusedPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(
                    alpha = .4f,
                ),
                disabledPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(
                    alpha = .4f,
                ),
                errorPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(
                    alpha = .4f,
                ),
                unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
                disabledTextColor = MaterialTheme.colorScheme.onSurface,
                focusedTextColor = MaterialTheme.colorScheme.onSurface,
                errorTextColor = MaterialTheme.colorScheme.onSurface,
            ),
            contentPadding = PaddingValues(7.dp),
        ),

        sendButtonStyle = SurfaceStyle.default(
            backgroundColor = Color.Black,
            contentColor = Color.LightGray,
        ),

        backButtonStyle = IconButtonStyle.filled(
            colors = IconButtonDefaults.iconToggleButtonColors(
                containerColor = Color.DarkGray,
                contentColor = Color.LightGray,
            ),
        ),

        selectableChipStyle = SurfaceStyle.default(
            shape = RoundedCornerShape(8.dp),
            backgroundColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
        ),

        selectedChipStyle = SurfaceStyle.default(
            shape = RoundedCornerShape(8.dp),
            backgroundColor = MaterialTheme.colorScheme.secondary,
            contentColor = MaterialTheme.colorScheme.onSecondary,
        ),

        welcomeChipStyle = SurfaceStyle.default(
            shape = RoundedCornerShape(8.dp),
            backgroundColor = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer,
        ),

        quotationStyle = SurfaceStyle.default(
            shape = RoundedCornerShape(8.dp),
            backgroundColor = Color(0x55FFFFFF),
        ),

        snackbarStyle = TooltipStyle.default(
            tooltipColors = TooltipDefaults.richTooltipColors(
                containerColor = MaterialTheme.colorScheme.tertiary,
                contentColor = MaterialTheme.colorScheme.onTertiary,
            ),
            padding = PaddingValues(5.dp),
            textStyle = MaterialTheme.typography.bodySmall,
        ),
    )
}
