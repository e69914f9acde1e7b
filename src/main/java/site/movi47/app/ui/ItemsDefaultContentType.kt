package site.movi47.app.ui

/**
 * Returns null for every item, so all items share one content type.
 */
internal object ItemsDefaultContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
