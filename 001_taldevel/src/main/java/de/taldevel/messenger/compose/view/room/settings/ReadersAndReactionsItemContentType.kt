/*
 * Turns an item-based content type function into an index-based one by applying it to
 * items[index].
 */
package de.taldevel.messenger.compose.view.room.settings

private class ReadersAndReactionsItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
