package de.taldevel.messenger.compose.view.sharing

// Default content type for the share row items: every item yields null.
object ShareFilesLazyRowDefaultKey : (Any?) -> Any? {

    /**
     * Returning null puts every item in one shared content-type group.
     */
    override fun invoke(item: Any?): Any? = null

}
