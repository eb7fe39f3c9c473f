package de.taldevel.messenger.compose.view.sharing

// Maps an item index to the key computed for the item at that position.
class ShareFilesLazyRowKey(
    private val key: (Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {

    /**
     * Keys must be unique per item; index must lie within items.
     */
    override fun invoke(index: Int): Any = key(items[index])

}
