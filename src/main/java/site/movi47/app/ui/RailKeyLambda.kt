/*
 * Turns a per-title key function into a per-index one for lazy-list item keys.
 */
package site.movi47.app.ui

import site.movi47.app.data.CatalogTitle

internal class RailKeyLambda(
    private val key: (CatalogTitle) -> Any,
    private val items: List<CatalogTitle>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key.invoke(items[index])
}
