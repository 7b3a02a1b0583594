package jp.garrilor.peace_caller.ui.whitelist

/**
 * contentType の既定値として常に null を返す
 */
object DefaultItemContentType : (Any?) -> Any? {
    /**
     * Returning null for every item means all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
