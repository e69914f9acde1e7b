package site.movi47.app.ui

/**
 * Searches the title catalog through the API.
 */
suspend fun searchTitles(q: String): site.movi47.app.data.SearchResponse =
    site.movi47.app.data.Net.api.search(q)
