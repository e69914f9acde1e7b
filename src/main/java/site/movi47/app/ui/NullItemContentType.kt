package site.movi47.app.ui

/**
 * Returns null for every item. Used as a content type, this puts all items in one shared type.
 */
object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
