/*
 * Swaps the stack's last entry for the configuration, so [A, B] becomes [A, C]. An empty stack
 * just becomes [C].
 */
package de.taldevel.trixnity.messenger.util

internal class ReplaceCurrentConfigurationAppender(private val configuration: Any) : (List<Any>) -> List<Any> {
    override fun invoke(stack: List<Any>) = stack.dropLast(1) + configuration
}
