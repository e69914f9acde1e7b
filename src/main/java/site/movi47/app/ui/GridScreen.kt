package site.movi47.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import site.movi47.app.data.CatalogTitle
import site.movi47.app.data.Net

/** The Movies / TV Series tab: one category of the catalog, paged as the grid scrolls. */
@Composable
fun GridScreen(title: String, key: String, topPad: Dp, open: (CatalogTitle) -> Unit) {
    PagedGrid(key, topPad, open, load = { page -> Net.api.category(key, page).let { it.items to it.totalPages } }) {
        ScreenTitle("BROWSE", title, null)
    }
}

/**
 * A grid of posters under [header]. [load] (run on Dispatchers.IO) gives one page's titles and the
 * page count; the first page loads at once, each next one when the last poster comes into view.
 * A new [reload] value starts over from page 1. [empty] shows when the last page left no titles.
 */
@Composable
internal fun PagedGrid(
    reload: Any,
    topPad: Dp,
    open: (CatalogTitle) -> Unit,
    load: suspend (page: Int) -> Pair<List<CatalogTitle>, Int>,
    empty: @Composable () -> Unit = {},
    header: @Composable () -> Unit,
) {
    val grid = rememberLazyGridState()
    var items by remember(reload) { mutableStateOf<List<CatalogTitle>>(emptyList()) }
    var more by remember(reload) { mutableStateOf(true) }
    var failed by remember(reload) { mutableStateOf(false) }
    LaunchedEffect(reload) {
        var page = 0
        var total = 1
        while (page < total) {
            // Header, posters and footer: the last poster sits at items.size. The count check waits
            // for the layout of the page just added, so a stale layout starts no extra load.
            if (page > 0) snapshotFlow { grid.layoutInfo }.first { info ->
                info.totalItemsCount == items.size + 2 && (info.visibleItemsInfo.lastOrNull()?.index ?: 0) >= items.size
            }
            val (titles, pages) = try {
                withContext(Dispatchers.IO) { load(page + 1) }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                failed = true
                return@LaunchedEffect
            }
            // A title repeated on a later page is shown once (grid keys must be unique).
            items = (items + titles).distinctBy { "${it.mediaType}:${it.id}" }
            page += 1
            total = pages
        }
        more = false
    }
    LazyVerticalGrid(
        GridCells.Adaptive(118.dp), Modifier.fillMaxSize().background(Bg0), grid,
        contentPadding = PaddingValues(start = 18.dp, end = 18.dp, top = topPad, bottom = 28.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item(key = "header", span = { GridItemSpan(maxLineSpan) }) { header() }
        items(
            count = items.size,
            key = ItemKeyLookup({ (it as CatalogTitle).let { t -> "${t.mediaType}:${t.id}" } }, items),
            contentType = ItemContentTypeLookup(NoContentType, items),
        ) { i -> PosterCard(items[i], open) }
        item(key = "footer", span = { GridItemSpan(maxLineSpan) }) {
            when {
                failed -> GridNote("Couldn't load titles. Check your connection and come back.")
                more -> GridNote("Loading…")
                items.isEmpty() -> empty()
            }
        }
    }
}

@Composable
private fun GridNote(text: String) {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { Text(text, color = Ink3, fontSize = 13.sp) }
}
