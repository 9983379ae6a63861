package online.evdebex.app.ui.detail

/**
 * Content type function that returns null for every item, so all items share one content type.
 */
internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
