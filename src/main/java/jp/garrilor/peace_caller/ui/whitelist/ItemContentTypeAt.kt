/*
 * Maps an index to the content type of the matching entry of items; an index outside items throws.
 */
package jp.garrilor.peace_caller.ui.whitelist

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
