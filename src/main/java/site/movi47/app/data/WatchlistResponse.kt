/*
 * Holds a serializable list of watchlist items.
 */
package site.movi47.app.data

import kotlinx.serialization.Serializable

/**
 * A missing items field decodes to an empty list.
 */
@Serializable
data class WatchlistResponse(val items: List<WatchlistItem> = emptyList())
