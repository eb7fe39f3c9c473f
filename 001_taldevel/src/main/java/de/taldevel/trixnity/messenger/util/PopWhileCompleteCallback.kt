package de.taldevel.trixnity.messenger.util

/**
 * Compares only sizes, so a same-length stack with different entries reports false.
 */
internal class PopWhileCompleteCallback(private val onComplete: (Boolean) -> Unit) :
    (List<Any>, List<Any>) -> Unit {
    // Reports whether at least one entry was popped from the stack.
    override fun invoke(newStack: List<Any>, oldStack: List<Any>) {
        onComplete(newStack.size < oldStack.size)
    }
}
