/*
 * Ignores its argument and always returns null, whatever item it is given.
 */
package site.movi47.app.ui

object NullLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
