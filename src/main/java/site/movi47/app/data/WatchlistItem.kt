/*
 * Serializable watchlist entry holding a string id, media type and optional title and poster.
 */
package site.movi47.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WatchlistItem(
    val tmdbId: String = "",
    val mediaType: String = "movie", // "movie" | "tv"
    val title: String? = null,
    val poster: String? = null,
) {
    val isTv: Boolean get() = mediaType == "tv"
    /**
     * An empty or non-numeric tmdbId, such as "abc", gives 0.
     */
    val idInt: Int get() = tmdbId.toIntOrNull() ?: 0
}
