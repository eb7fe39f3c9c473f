/*
 * Returns a new list with the configuration added after the stack's last entry, even if it is
 * already present.
 */
package de.taldevel.trixnity.messenger.util

internal class PushConfigurationAppender(private val configuration: Any) : (List<Any>) -> List<Any> {
    override fun invoke(stack: List<Any>) = stack + configuration
}
