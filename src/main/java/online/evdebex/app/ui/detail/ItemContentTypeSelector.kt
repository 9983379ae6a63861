/*
 * Adapts an item-based content-type function to an index-based lookup over the items.
 */
package online.evdebex.app.ui.detail

internal class ItemContentTypeSelector(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
