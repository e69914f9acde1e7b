package site.movi47.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BookmarkBorder
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import site.movi47.app.data.CatalogTitle

/** The signed-in user's saved titles. */
@Composable
fun MyListScreen(topPad: Dp, onBack: () -> Unit, open: (CatalogTitle) -> Unit) {
    PagedGrid(
        Unit, topPad, open,
        load = { loadWatchlist().map { CatalogTitle(it.idInt, it.mediaType, it.title ?: "", it.poster ?: "") } to 1 },
        empty = { EmptyState(Icons.Rounded.BookmarkBorder, "Your list is empty", "Tap \u201cMy list\u201d on any title to keep it here.") },
    ) {
        ScreenTitle("SAVED FOR LATER", "My list", onBack)
    }
}
