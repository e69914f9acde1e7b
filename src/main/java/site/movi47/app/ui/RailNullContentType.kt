/*
 * Gives every title the same null content type.
 */
package site.movi47.app.ui

import site.movi47.app.data.CatalogTitle

internal object RailNullContentType : (CatalogTitle) -> Nothing? {

    override fun invoke(item: CatalogTitle): Nothing? = null
}
