package site.movi47.app.data

import kotlinx.serialization.Serializable

// Response and model types of the backend API. Every field has a default, so a missing key decodes.

@Serializable
data class CatalogTitle(
    val id: Int = 0,
    val mediaType: String = "movie", // "movie" | "tv"
    val title: String = "",
    val poster: String = "",
    val backdrop: String = "",
    val year: String = "",
    val overview: String = "",
) {
    val isTv: Boolean get() = mediaType == "tv"
}

@Serializable
data class CatalogRail(val eyebrow: String = "", val title: String = "", val items: List<CatalogTitle> = emptyList())

@Serializable
data class CatalogResponse(val hero: List<CatalogTitle> = emptyList(), val rails: List<CatalogRail> = emptyList())

@Serializable
data class CategoryResponse(val items: List<CatalogTitle> = emptyList(), val page: Int = 1, val totalPages: Int = 1)

@Serializable
data class SearchResponse(val items: List<CatalogTitle> = emptyList())

@Serializable
data class SeasonRef(val number: Int = 1)

@Serializable
data class EpisodeRef(val number: Int = 1, val title: String = "", val still: String = "", val duration: Int = 0)

@Serializable
data class TitleDetails(
    val id: Int = 0,
    val mediaType: String = "movie",
    val title: String = "",
    val overview: String = "",
    val poster: String = "",
    val backdrop: String = "",
    val year: String = "",
    val runtime: Int = 0,
    val score: String = "",
    val genres: List<String> = emptyList(),
    val seasons: List<SeasonRef> = emptyList(),
    val episodes: List<EpisodeRef> = emptyList(),
    val recommendations: List<CatalogTitle> = emptyList(),
) {
    val isTv: Boolean get() = mediaType == "tv"
}

@Serializable
data class DetailsResponse(val details: TitleDetails = TitleDetails())

@Serializable
data class Stream(
    val source: String = "",
    val label: String = "",
    val url: String = "",
    val quality: String = "",
    val server: String = "",
    val kind: String = "", // "hls" | "mp4" | ...
    val provider: String = "",
    val name: String = "",
    val title: String = "",
    val language: String = "",
    val headers: Map<String, String> = emptyMap(),
    val cookies: String = "",
    val cookieHost: String = "",
) {
    val isHls: Boolean get() = kind == "hls" || url.substringBefore('?').endsWith(".m3u8")
}

@Serializable
data class StreamsResponse(val streams: List<Stream> = emptyList(), val totalMs: Long = 0)

@Serializable
data class HistoryItem(
    val tmdbId: String = "",
    val mediaType: String = "movie",
    val title: String = "",
    val poster: String? = null,
    val backdrop: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val positionSec: Long = 0,
    val durationSec: Long = 0,
    val completed: Boolean = false,
) {
    val key: String get() = "$mediaType:$tmdbId"
    val isTv: Boolean get() = mediaType == "tv"
    val idInt: Int get() = tmdbId.toIntOrNull() ?: 0
}

@Serializable
data class HistoryStats(val watching: Int = 0, val completed: Int = 0, val hours: Double = 0.0)

@Serializable
data class HistoryResponse(val items: List<HistoryItem> = emptyList(), val stats: HistoryStats? = null)

@Serializable
data class ProgressItem(
    val tmdbId: String = "",
    val mediaType: String = "movie",
    val title: String? = null,
    val poster: String? = null,
    val backdrop: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val positionSec: Long = 0,
    val durationSec: Long = 0,
) {
    val idInt: Int get() = tmdbId.toIntOrNull() ?: 0
}

@Serializable
data class ProgressResponse(val items: List<ProgressItem> = emptyList())

@Serializable
data class ResumeResponse(val progress: ProgressItem? = null)

@Serializable
data class ChannelPage(val items: List<CatalogTitle> = emptyList(), val page: Int = 1, val totalPages: Int = 1)

@Serializable
data class ShortDrama(val seoKey: String = "", val title: String = "", val cover: String = "", val totalEpisode: Int = 0)

@Serializable
data class ShortFeed(val items: List<ShortDrama> = emptyList(), val page: Int = 1, val totalPages: Int = 1)

@Serializable
data class ShortEpisode(val episode: Int = 0, val url: String = "", val cover: String = "")

@Serializable
data class ShortEpisodePage(val items: List<ShortEpisode> = emptyList(), val total: Int = 0)

@Serializable
data class AppRelease(
    val versionCode: Int = 0,
    val versionName: String = "",
    val notes: String = "",
    val apkUrl: String = "",
)

@Serializable
data class AppVersionResponse(val latest: AppRelease? = null, val forced: Boolean = false)

@Serializable
data class SocialLink(val id: String = "", val label: String = "", val url: String = "")

@Serializable
data class SocialsResponse(val items: List<SocialLink> = emptyList())

@Serializable
data class AppNotification(
    val id: String = "",
    val title: String = "",
    val body: String = "",
    val kind: String = "",
    val push: Boolean = false,
    val tmdbId: String? = null,
    val mediaType: String? = null,
    val linkUrl: String? = null,
    val imageUrl: String? = null,
    val ctaLabel: String? = null,
) {
    val tmdbIdInt: Int get() = tmdbId?.toIntOrNull() ?: 0
    val isTv: Boolean get() = mediaType == "tv"
}

@Serializable
data class AppNotificationsResponse(val items: List<AppNotification> = emptyList())

@Serializable
data class CsrfResponse(val csrfToken: String = "")

@Serializable
data class ErrorResponse(val error: String = "")
