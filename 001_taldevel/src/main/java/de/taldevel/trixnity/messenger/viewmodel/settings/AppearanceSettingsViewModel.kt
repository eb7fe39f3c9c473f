/*
 * Reads each appearance value as a StateFlow derived from the shared settings holder and writes
 * changes back by key as JSON, each in its own coroutine in the view model's scope. Setters do not
 * touch the flows. A flow changes only when the holder reports the stored value.
 */
package de.taldevel.trixnity.messenger.viewmodel.settings

import de.taldevel.trixnity.messenger.MatrixMessengerSettingsHolder
import de.taldevel.trixnity.messenger.ThemeMode
import de.taldevel.trixnity.messenger.base
import de.taldevel.trixnity.messenger.setBase
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Theme, accent colour (a packed Compose colour, null for the app's default), high contrast and UI
 * size, kept in the messenger's settings that the theme reads.
 */
interface AppearanceSettingsViewModel {
    val themeMode: StateFlow<ThemeMode>
    val accentColor: StateFlow<Long?>
    val isHighContrast: StateFlow<Boolean>
    val uiSize: StateFlow<Float>
    fun setThemeMode(themeMode: ThemeMode)
    fun setAccentColor(accentColor: Long?)
    fun toggleHighContrast()
    fun setUiSize(uiSize: Float)
    fun close()
}

class AppearanceSettingsViewModelImpl(
    private val viewModelContext: ViewModelContext,
    private val onClose: () -> Unit,
) : AppearanceSettingsViewModel {
    private val settings = viewModelContext.di.get<MatrixMessengerSettingsHolder>()

    /**
     * No error is reported here, and each write is launched separately.
     */
    private fun set(key: String, value: JsonElement) {
        viewModelContext.coroutineScope.launch { settings.setBase(key, value) }
    }

    /**
     * A missing theme mode reads as ThemeMode.DEFAULT.
     */
    override val themeMode = settings.base(viewModelContext.coroutineScope) { it.themeMode ?: ThemeMode.DEFAULT }
    override val accentColor = settings.base(viewModelContext.coroutineScope) { it.accentColor }
    override val isHighContrast = settings.base(viewModelContext.coroutineScope) { it.isHighContrast() }
    override val uiSize = settings.base(viewModelContext.coroutineScope) { it.uiSize }
    /**
     * The theme mode is stored by its enum name.
     */
    override fun setThemeMode(themeMode: ThemeMode) = set("themeMode", JsonPrimitive(themeMode.name))
    /**
     * Null is written as JsonNull, clearing the stored colour.
     */
    override fun setAccentColor(accentColor: Long?) = set("accentColor", accentColor?.let(::JsonPrimitive) ?: JsonNull)
    /**
     * The new value is the negation of what the flow shows now, so it relies on the flow already
     * holding the stored value.
     */
    override fun toggleHighContrast() = set("highContrast", JsonPrimitive(!isHighContrast.value))
    override fun setUiSize(uiSize: Float) = set("uiSize", JsonPrimitive(uiSize))
    override fun close() = onClose()
}
