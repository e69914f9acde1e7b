package site.movi47.app.ui

/**
 * Returns null for every item, so no item gets its own key.
 */
internal object ItemsDefaultKeyLambda : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
