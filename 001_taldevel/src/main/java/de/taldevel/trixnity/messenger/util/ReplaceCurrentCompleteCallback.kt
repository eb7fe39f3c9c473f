/*
 * Calls the given action on every invocation; the contents and sizes of the stacks play no part.
 */
package de.taldevel.trixnity.messenger.util

internal class ReplaceCurrentCompleteCallback(private val onComplete: () -> Unit) : (List<Any>, List<Any>) -> Unit {
    override fun invoke(newStack: List<Any>, oldStack: List<Any>) {
        onComplete()
    }
}
