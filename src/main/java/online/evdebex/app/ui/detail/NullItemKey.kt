package online.evdebex.app.ui.detail

/**
 * Key function that returns null for every item, so no item gets an explicit key.
 */
internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
