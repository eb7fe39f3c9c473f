/*
 * Draws the appearance settings as a scrolling screen: a header, the card content with its theme,
 * accent and contrast settings, and the size picker. It also holds the colour picker and the size
 * radio group. Colours move between Compose and the view model as Long values: Color.value, a
 * ULong, is stored with toLong and read back with toULong, so the same bits come back. The colour
 * picker turns the current colour into HSV with Android's Color class, and its slider changes only
 * the hue, keeping saturation and value.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.common.Header
import de.taldevel.messenger.compose.view.common.RadioSetting
import de.taldevel.messenger.compose.view.common.RadioSettingOption
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.getOrNull
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.DefaultAccentColor
import de.taldevel.messenger.compose.view.theme.components
import de.taldevel.messenger.compose.view.theme.components.ThemedButton
import de.taldevel.messenger.compose.view.theme.messengerDpConstants
import de.taldevel.trixnity.messenger.viewmodel.settings.AppearanceSettingsViewModel

/** Theme, accent colour and high contrast, then the size. */
class AppearanceSettingsViewImpl : AppearanceSettingsView {
    @Composable
    override fun create(appearanceSettingsViewModel: AppearanceSettingsViewModel) {
        val i18n = get<I18nView>()
        // The injected DefaultAccentColor is used when one is registered; otherwise the theme's
        // primary colour is the default.
        val defaultAccentColor = getOrNull<DefaultAccentColor>()?.value ?: MaterialTheme.colorScheme.primary
        // A null stored colour means no choice was made, so the default is shown. toULong turns
        // the stored bits back into a Color value.
        val accentColor = appearanceSettingsViewModel.accentColor.collectAsState().value?.let { Color(it.toULong()) }
            ?: defaultAccentColor
        val isHighContrast = appearanceSettingsViewModel.isHighContrast.collectAsState()
        Column(Modifier.verticalScroll(rememberScrollState())) {
            Header(onBack = appearanceSettingsViewModel::close, title = i18n.settingsAppearance())
            Column(Modifier.padding(horizontal = MaterialTheme.messengerDpConstants.small * 2)) {
                // The card content is invoked with this ColumnScope, so its items are laid out
                // inside the padded column.
                AppearanceSettingsCardContent(appearanceSettingsViewModel, i18n, defaultAccentColor, accentColor, isHighContrast)(this)
                Spacer(Modifier.height(15.dp))
                AppearanceSettingsSizeContent(appearanceSettingsViewModel)(this)
            }
        }
    }
}

/** Stores a chosen accent colour packed into the settings. */
class AppearanceSettingsAccentColorAction(private val viewModel: AppearanceSettingsViewModel) : (Color) -> Unit {
    /**
     * toLong keeps the bits of Color.value, so a stored Long can be negative. Reading it back with
     * toULong restores the same colour.
     */
    override fun invoke(color: Color) = viewModel.setAccentColor(color.value.toLong())
}

/**
 * [color] with a hue slider over the [HueSliderTrack]; [background] is the app's default accent,
 * which a button sets again.
 */
class AppearanceSettingsColorViewImpl : AppearanceSettingsColorView {
    @Composable
    override fun create(scope: ColumnScope, text: String, color: Color, background: Color, setColor: (Color) -> Unit) {
        val i18n = get<I18nView>()
        // HSV is recomputed from the given colour on every recomposition: hsv[0] is the hue in
        // degrees, hsv[1] the saturation and hsv[2] the value.
        val hsv = FloatArray(3).also { android.graphics.Color.colorToHSV(color.toArgb(), it) }
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(MaterialTheme.messengerDpConstants.small), Alignment.CenterVertically) {
            Text(text, Modifier.weight(1f))
            AppearanceSettingsColorPreview(color)
        }
        Box(contentAlignment = Alignment.Center) {
            HueSliderTrack()
            // The slider's position is the hue. A move builds a colour with the new hue and the
            // old saturation and value; for example, hue 120 at full saturation and value gives
            // pure green. The transparent tracks let the HueSliderTrack below show through, and
            // the thumb is painted in the current colour.
            Slider(
                hsv[0], { setColor(Color.hsv(it, hsv[1], hsv[2])) }, valueRange = 0f..359f,
                colors = SliderDefaults.colors(thumbColor = color, activeTrackColor = Color.Transparent, inactiveTrackColor = Color.Transparent),
            )
        }
        // This resets to background, the default accent the caller passes in.
        ThemedButton(onClick = { setColor(background) }, style = MaterialTheme.components.commonButton) {
            Text(i18n.appearanceAccentColorDefault())
        }
    }
}

class AppearanceSettingsSizeViewImpl : AppearanceSettingsSizeView {
    @Composable
    override fun ColumnScope.create(appearanceSettingsViewModel: AppearanceSettingsViewModel) {
        val i18n = get<I18nView>()
        // The map keys are the UI scale factors: 0.85, 1 and 1.15. The current uiSize picks the
        // selected key, and the chosen key is handed to setUiSize.
        RadioSetting(
            tooltipText = { Text(i18n.appearanceSizeHeading(), style = MaterialTheme.typography.titleSmall) },
            options = mapOf(
                0.85f to RadioSettingOption(i18n.appearanceSizeSmall()),
                1f to RadioSettingOption(i18n.appearanceSizeNormal()),
                1.15f to RadioSettingOption(i18n.appearanceSizeLarge()),
            ),
            selected = appearanceSettingsViewModel.uiSize.collectAsState().value,
            onSelect = appearanceSettingsViewModel::setUiSize,
        )
    }
}
