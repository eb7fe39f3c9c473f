package de.taldevel.trixnity.messenger.util

internal class ReplaceCurrentConfigurationAppender(private val configuration: Any) : (List<Any>) -> List<Any> {
    /**
     * Example: [a, b] becomes [a, c]; an empty stack becomes [c], like a push.
     */
    override fun invoke(it: List<Any>) = it.dropLast(1) + configuration
}
