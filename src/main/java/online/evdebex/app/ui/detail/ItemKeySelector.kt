/*
 * Adapts an item-based key function to an index-based lookup over the items.
 */
package online.evdebex.app.ui.detail

internal class ItemKeySelector(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
