package de.taldevel.trixnity.messenger.settings

import kotlinx.coroutines.flow.StateFlow

/**
 * As a StateFlow, it gives collectors the latest settings at once and emits again only when the
 * value changes.
 */
interface SettingsHolder<S : Settings<S>> : StateFlow<S> {
    /**
     * Initialize the container with empty settings if not
     * already initialized.
     */
    suspend fun init()

    /**
     * Update the settings.
     *
     * @param[updater] a callback to update the settings.
     * The first parameter of the callback marks the current, to be
     * modified values, while the second parameter marks the final
     * values that are to be applied.
     * @see SettingsHolder.init
     */
    suspend fun update(updater: (current: MutableSettings<S>, final: S) -> Unit)

    /**
     * Suspends until [SettingsHolder.init] was invoked.
     * When [SettingsHolder.init] was invoked before on the
     * same instance, then it will *not* wait until next invocation.
     */
    suspend fun waitForInit()
}
