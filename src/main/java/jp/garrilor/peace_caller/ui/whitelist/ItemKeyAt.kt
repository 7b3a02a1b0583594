/*
 * Maps an index to the key that key computes for the matching entry of items.
 */
package jp.garrilor.peace_caller.ui.whitelist

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
