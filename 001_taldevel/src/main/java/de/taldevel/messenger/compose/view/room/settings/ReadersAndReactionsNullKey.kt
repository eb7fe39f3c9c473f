/*
 * A function that ignores its item and returns null in every case.
 */
package de.taldevel.messenger.compose.view.room.settings

private object ReadersAndReactionsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
