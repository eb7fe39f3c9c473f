/*
 * Runs the given action whenever invoked, ignoring both the new and old stacks.
 */
package de.taldevel.trixnity.messenger.util

internal class PushCompleteCallback(private val onComplete: () -> Unit) : (List<Any>, List<Any>) -> Unit {
    override fun invoke(newStack: List<Any>, oldStack: List<Any>) {
        onComplete()
    }
}
