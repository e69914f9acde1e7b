package site.movi47.app.ui

/**
 * The Nothing? return type means invoke can only return null.
 */
object NoContentType : Function1<Any?, Nothing?> {
    // Default content type: null for every item.
    override fun invoke(item: Any?): Nothing? = null
}
