package site.movi47.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import site.movi47.app.data.Analytics
import site.movi47.app.data.CatalogTitle
import site.movi47.app.data.Net
import site.movi47.app.data.TitleDetails

// The watchlist switch: adds or removes the title on the server, then logs additions to analytics.
suspend fun updateWatchlist(now: Boolean, id: Int, type: String, det: TitleDetails) {
    // A blank poster falls back to the backdrop.
    withContext(Dispatchers.IO) {
        if (now) Net.api.addToList(
            det.let { CatalogTitle(id, type, it.title, poster = it.poster.ifBlank { it.backdrop }) }
        ) else Net.api.removeFromList(id, type)
    }
    // Runs only after addToList returns without throwing, so a failed add logs nothing.
    if (now) Analytics.watchlistAdd(id, type, det.title)
}
