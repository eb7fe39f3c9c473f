/*
 * Reads two booleans from the shared settings holder as StateFlows and writes them back by key as
 * JSON booleans, each in its own coroutine in the view model's scope. The flows change only when
 * the holder reports the stored value, not when a setter is called.
 */
package de.taldevel.trixnity.messenger.viewmodel.settings

import de.taldevel.trixnity.messenger.MatrixMessengerSettingsHolder
import de.taldevel.trixnity.messenger.base
import de.taldevel.trixnity.messenger.setBase
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive

/** Whether others see what the user has read and when they type, kept in the messenger's settings. */
interface PrivacySettingsViewModel {
    val sendReadReceipts: StateFlow<Boolean>
    val sendTypingNotifications: StateFlow<Boolean>
    fun setSendReadReceipts(send: Boolean)
    fun setSendTypingNotifications(send: Boolean)
    fun close()
}

class PrivacySettingsViewModelImpl(
    private val viewModelContext: ViewModelContext,
    private val onClose: () -> Unit,
) : PrivacySettingsViewModel {
    private val settings = viewModelContext.di.get<MatrixMessengerSettingsHolder>()
    override val sendReadReceipts = settings.base(viewModelContext.coroutineScope) { it.sendReadReceipts }
    override val sendTypingNotifications = settings.base(viewModelContext.coroutineScope) { it.sendTypingNotifications }

    override fun setSendReadReceipts(send: Boolean) = set("sendReadReceipts", send)
    override fun setSendTypingNotifications(send: Boolean) = set("sendTypingNotifications", send)
    override fun close() = onClose()

    /**
     * No error is surfaced from the write, and every call starts its own coroutine.
     */
    private fun set(key: String, value: Boolean) {
        viewModelContext.coroutineScope.launch { settings.setBase(key, JsonPrimitive(value)) }
    }
}
