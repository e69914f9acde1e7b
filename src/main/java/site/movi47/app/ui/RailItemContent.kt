/*
 * Renders the catalog title at a given lazy-list index as a PosterCard, with one open callback
 * shared by every card.
 */
package site.movi47.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import site.movi47.app.data.CatalogTitle

internal class RailItemContent(
    private val items: List<CatalogTitle>,
    private val onOpen: (CatalogTitle) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        PosterCard(
            items[index],
            onOpen,
        )
    }
}
