/*
 * Wraps one rail's data as a lazy-list item, so the list renders it as a single Rail.
 */
package site.movi47.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import site.movi47.app.data.CatalogTitle

internal class RailItem(
    private val labels: Pair<String, String>,
    private val list: List<CatalogTitle>,
    private val onOpen: (CatalogTitle) -> Unit,
) : @Composable LazyItemScope.() -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The pair's first and second labels are passed in that order.
        Rail(
            labels.first,
            labels.second,
            list,
            onOpen,
        )
    }
}
