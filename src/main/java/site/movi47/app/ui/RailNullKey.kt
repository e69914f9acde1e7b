package site.movi47.app.ui

import site.movi47.app.data.CatalogTitle

/**
 * Gives every title null, so no title supplies its own value.
 */
internal object RailNullKey : (CatalogTitle) -> Nothing? {

    override fun invoke(p1: CatalogTitle): Nothing? = null
}
