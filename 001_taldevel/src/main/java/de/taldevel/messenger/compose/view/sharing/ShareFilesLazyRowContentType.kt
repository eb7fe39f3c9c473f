package de.taldevel.messenger.compose.view.sharing

// Maps an item index to the content type computed for the item at that position.
class ShareFilesLazyRowContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {

    /**
     * Index must lie within items, else the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])

}
