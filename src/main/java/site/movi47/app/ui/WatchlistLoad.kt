/*
 * Loads the watchlist items with one call to Net.api.watchlist.
 */
package site.movi47.app.ui

import site.movi47.app.data.Net
import site.movi47.app.data.WatchlistItem

suspend fun loadWatchlist(): List<WatchlistItem> = Net.api.watchlist()
