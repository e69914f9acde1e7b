package site.movi47.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import site.movi47.app.data.CatalogTitle
import site.movi47.app.data.Net

/** One category of Discover (a list or a genre), paged as the grid scrolls. */
@Composable
fun CategoryGrid(slug: String, label: String, topPad: Dp, onBack: () -> Unit, onOpen: (CatalogTitle) -> Unit) {
    PagedGrid(slug, topPad, onOpen, load = { page -> Net.api.category(slug, page).let { it.items to it.totalPages } }) {
        ScreenTitle("CATEGORY", label, onBack)
    }
}
