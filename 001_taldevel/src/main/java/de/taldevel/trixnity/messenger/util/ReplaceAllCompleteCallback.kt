/*
 * Runs the given action with no arguments, discarding both the new and the old stack.
 */
package de.taldevel.trixnity.messenger.util

internal class ReplaceAllCompleteCallback(private val onComplete: () -> Unit) :
    (List<Any>, List<Any>) -> Unit {
    override fun invoke(newStack: List<Any>, oldStack: List<Any>) {
        onComplete()
    }
}
