/*
 * Ignores the current stack and returns the given configurations as a new list in array order. An
 * empty array gives an empty list.
 */
package de.taldevel.trixnity.messenger.util

internal class ReplaceAllConfigurationsProvider(private val configurations: Array<out Any>) : (List<Any>) -> List<Any> {
    override fun invoke(stack: List<Any>) = configurations.toList()
}
