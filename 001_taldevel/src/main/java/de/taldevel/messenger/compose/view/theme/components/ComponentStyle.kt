/*
 * Defines the plain style records that themed components read, each with composable factories that
 * fill in Material 3 defaults. The records carry only values such as colours, shapes, padding,
 * borders and elevation. The factories must run in composition because the defaults they read come
 * from the current theme. ThemedComponents forwards these fields to the matching Material
 * composables, and ComponentStyles holds one instance per role.
 */
package de.taldevel.messenger.compose.view.theme.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonElevation
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.FloatingActionButtonElevation
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.IconToggleButtonColors
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RichTooltipColors
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * border defaults to null, so of the two factories only outlined draws an edge.
 */
data class ButtonStyle(
    val colors: ButtonColors,
    val elevation: ButtonElevation?,
    val contentPadding: PaddingValues,
    val shape: Shape,
    val border: BorderStroke? = null,
) {
    companion object {
        @Composable
        fun filled(
            colors: ButtonColors = ButtonDefaults.buttonColors(),
            elevation: ButtonElevation? = ButtonDefaults.buttonElevation(),
            contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
            shape: Shape = ButtonDefaults.shape,
        ) = ButtonStyle(colors, elevation, contentPadding, shape)

        /**
         * Elevation is null, so the button lies flat. The border is built for the enabled state
         * only, so a disabled outlined button keeps the enabled border colour.
         */
        @Composable
        fun outlined() = ButtonStyle(
            ButtonDefaults.outlinedButtonColors(),
            null,
            ButtonDefaults.ContentPadding,
            ButtonDefaults.outlinedShape,
            ButtonDefaults.outlinedButtonBorder(enabled = true),
        )
    }
}

/**
 * [filled] styles draw their container; the others only tint the icon.
 */
data class IconButtonStyle(
    val colors: IconToggleButtonColors,
    val shape: Shape,
    val filled: Boolean,
) {
    companion object {
        /**
         * filled uses Material's filled icon-button shape. default uses CircleShape and draws no
         * container.
         */
        @Composable
        fun filled(colors: IconToggleButtonColors = IconButtonDefaults.filledIconToggleButtonColors()) =
            IconButtonStyle(colors, IconButtonDefaults.filledShape, filled = true)

        @Composable
        fun default(colors: IconToggleButtonColors = IconButtonDefaults.iconToggleButtonColors()) =
            IconButtonStyle(colors, CircleShape, filled = false)
    }
}

data class FloatingActionButtonStyle(
    val size: Dp,
    val containerColor: Color,
    val elevation: FloatingActionButtonElevation,
) {
    companion object {
        /**
         * ThemedFloatingActionButton applies size as a minimum height, not a fixed size.
         */
        @Composable
        fun default(
            size: Dp = 56.dp,
            containerColor: Color = FloatingActionButtonDefaults.containerColor,
            elevation: FloatingActionButtonElevation = FloatingActionButtonDefaults.elevation(),
        ) = FloatingActionButtonStyle(size, containerColor, elevation)
    }
}

/**
 * [borderWidth] of 0 draws no border.
 */
data class SurfaceStyle(
    val shape: Shape,
    val color: Color,
    val contentColor: Color,
    val borderWidth: Dp,
    val shadowElevation: Dp,
) {
    companion object {
        /**
         * contentColor is derived from the backgroundColor argument, so passing only a background
         * still gives a matching content colour. contentColorFor falls back to the current content
         * colour when the background is not a colour of the scheme. The argument named
         * backgroundColor is stored in the color field.
         */
        @Composable
        fun default(
            shape: Shape = RectangleShape,
            backgroundColor: Color = MaterialTheme.colorScheme.surface,
            contentColor: Color = contentColorFor(backgroundColor),
            borderWidth: Dp = 0.dp,
            shadowElevation: Dp = 0.dp,
        ) = SurfaceStyle(shape, backgroundColor, contentColor, borderWidth, shadowElevation)
    }
}

data class InputAreaStyle(
    val shape: Shape,
    val textStyle: TextStyle,
    val colors: TextFieldColors,
    val contentPadding: PaddingValues,
) {
    /**
     * The checks run in priority order: disabled over error, and error over focus. A disabled
     * field that has an error therefore gets the disabled text colour.
     */
    fun textColor(enabled: Boolean, isError: Boolean, isFocused: Boolean): Color = when {
        !enabled -> colors.disabledTextColor
        isError -> colors.errorTextColor
        isFocused -> colors.focusedTextColor
        else -> colors.unfocusedTextColor
    }

    companion object {
        /**
         * contentPaddingWithoutLabel is the padding for fields with no floating label.
         */
        @Composable
        fun default(
            shape: Shape = TextFieldDefaults.shape,
            textStyle: TextStyle = MaterialTheme.typography.bodyMedium,
            textFieldColors: TextFieldColors = TextFieldDefaults.colors(),
            contentPadding: PaddingValues = TextFieldDefaults.contentPaddingWithoutLabel(),
        ) = InputAreaStyle(shape, textStyle, textFieldColors, contentPadding)
    }
}

data class TooltipStyle(
    val tooltipColors: RichTooltipColors,
    val padding: PaddingValues,
    val textStyle: TextStyle,
) {
    companion object {
        /**
         * ThemedPlainTooltip reads only the container and content colours from tooltipColors.
         * padding and textStyle apply to the content inside the tooltip.
         */
        @Composable
        fun default(
            tooltipColors: RichTooltipColors = TooltipDefaults.richTooltipColors(),
            padding: PaddingValues = PaddingValues(4.dp),
            textStyle: TextStyle = MaterialTheme.typography.bodySmall,
        ) = TooltipStyle(tooltipColors, padding, textStyle)
    }
}
