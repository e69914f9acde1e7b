/*
 * Turns a per-title content-type function into a per-index one by looking up the title at that
 * index in items.
 */
package site.movi47.app.ui

import site.movi47.app.data.CatalogTitle

internal class RailContentTypeLambda(
    private val contentType: (CatalogTitle) -> Any?,
    private val items: List<CatalogTitle>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
