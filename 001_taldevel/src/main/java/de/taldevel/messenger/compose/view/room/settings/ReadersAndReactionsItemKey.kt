/*
 * Turns an item-based key function into an index-based one by looking up items[index].
 */
package de.taldevel.messenger.compose.view.room.settings

private class ReadersAndReactionsItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
