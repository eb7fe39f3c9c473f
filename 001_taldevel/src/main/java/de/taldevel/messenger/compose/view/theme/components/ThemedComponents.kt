/*
 * Wraps Material 3 buttons, icon buttons, surfaces, floating action buttons and tooltips so that
 * each one takes a single style record instead of separate colour and shape arguments. Each
 * wrapper defaults its style to a role from MaterialTheme.components, which rebuilds all styles on
 * each read, and then forwards the style's fields to the Material composable. Icon buttons choose
 * the filled or the plain Material variant from IconButtonStyle.filled. Surfaces draw a border
 * only when borderWidth is positive.
 */
package de.taldevel.messenger.compose.view.theme.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledIconToggleButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonColors
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.theme.components

/**
 * Every visual argument comes from style. Only onClick, modifier, enabled and content are set per
 * call.
 */
@Composable
fun ThemedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: ButtonStyle = MaterialTheme.components.primaryButton,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) = Button(
    onClick = onClick,
    modifier = modifier,
    enabled = enabled,
    shape = style.shape,
    colors = style.colors,
    elevation = style.elevation,
    border = style.border,
    contentPadding = style.contentPadding,
    content = content,
)

@Composable
fun ThemedIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: IconButtonStyle = MaterialTheme.components.commonIconButton,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Plain icon buttons take IconButtonColors, so the toggle colours are cut down to their normal
    // and disabled pairs, and the checked pair is dropped.
    val colors = with(style.colors) { IconButtonColors(containerColor, contentColor, disabledContainerColor, disabledContentColor) }
    // Only the filled variant receives style.shape. The plain IconButton is called without a
    // shape, so its own default shape applies.
    if (style.filled) FilledIconButton(onClick, modifier, enabled, style.shape, colors, content = content)
    else IconButton(onClick, modifier, enabled, colors, content = content)
}

@Composable
fun ThemedIconToggleButton(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    style: IconButtonStyle = MaterialTheme.components.commonIconButton,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Here the toggle colours pass through whole, checked pair included, so the checked state
    // shows in the colours.
    if (style.filled) FilledIconToggleButton(checked, onCheckedChange, modifier, enabled, style.shape, style.colors, content = content)
    else IconToggleButton(checked, onCheckedChange, modifier, enabled, style.colors, content = content)
}

/**
 * The border colour always comes from the theme's outlineVariant, not from the style. A
 * borderWidth of 0 dp or less gives no border.
 */
@Composable
fun ThemedSurface(
    modifier: Modifier = Modifier,
    style: SurfaceStyle = MaterialTheme.components.buttonSecondaryStyle,
    content: @Composable () -> Unit,
) = Surface(
    modifier = modifier,
    shape = style.shape,
    color = style.color,
    contentColor = style.contentColor,
    shadowElevation = style.shadowElevation,
    border = if (style.borderWidth > 0.dp) BorderStroke(style.borderWidth, MaterialTheme.colorScheme.outlineVariant) else null,
    content = content,
)

/**
 * style.size is only a minimum height, so the button can grow, and its width follows the text and
 * icon.
 */
@Composable
fun ThemedFloatingActionButton(
    text: @Composable () -> Unit,
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: FloatingActionButtonStyle = MaterialTheme.components.primaryFabStyle,
) = ExtendedFloatingActionButton(
    text = text,
    icon = icon,
    onClick = onClick,
    modifier = modifier.heightIn(min = style.size),
    containerColor = style.containerColor,
    elevation = style.elevation,
)

/**
 * Of the rich tooltip colours, only the container and content colours reach PlainTooltip.
 */
@Composable
fun TooltipScope.ThemedPlainTooltip(
    style: TooltipStyle = MaterialTheme.components.snackbarStyle,
    content: @Composable () -> Unit,
) = PlainTooltip(
    containerColor = style.tooltipColors.containerColor,
    contentColor = style.tooltipColors.contentColor,
) {
    // The padding box sits inside the tooltip, and ProvideTextStyle makes style.textStyle the
    // default for any Text in content.
    Box(Modifier.padding(style.padding)) { ProvideTextStyle(style.textStyle, content) }
}
