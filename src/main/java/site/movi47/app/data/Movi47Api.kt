/*
 * Wraps an OkHttpClient and a kotlinx Json instance into blocking calls against the backend's
 * catalog, stream, progress, watchlist, notification and account endpoints. Reads go through
 * getJson, which builds the URL with Net.url, sends Accept and User-Agent headers and decodes the
 * body into the reified response type. Writes go through postJson, postForError or inline DELETE
 * requests. Failure handling differs by method: catalog-style reads throw, while best-effort calls
 * turn any exception into an empty list, zero, null or false. Every call blocks the calling thread
 * until the response arrives.
 */
package site.movi47.app.data

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Thin JSON client over the backend API (catalog, streams, watchlist). */
class Movi47Api(private val client: OkHttpClient, private val json: Json) {

    /**
     * Inline with a reified T so each call site resolves its own serializer. A non-2xx status
     * throws IllegalStateException via error(), and a decode mismatch throws from
     * kotlinx.serialization. Callers either propagate these or catch them.
     */
    private inline fun <reified T> getJson(url: okhttp3.HttpUrl): T {
        val req = Request.Builder().url(url).header("Accept", "application/json")
            .header("User-Agent", Net.uaHeader()).build()
        // use closes the response on every path, including when error() or decoding throws.
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // The message carries only the encoded path, so query values such as search text are
            // left out of it.
            if (!resp.isSuccessful) error("HTTP ${resp.code} for ${url.encodedPath}")
            // Because use is inline, this return exits getJson directly with the decoded value.
            return json.decodeFromString<T>(body)
        }
    }

    fun catalog(): CatalogResponse = getJson(Net.url("api/catalog"))

    fun category(slug: String, page: Int): CategoryResponse =
        getJson(Net.url("api/category", mapOf("slug" to slug, "page" to page)))

    fun search(query: String): SearchResponse =
        getJson(Net.url("api/search", mapOf("q" to query)))

    /**
     * Shares the api/catalog path with catalog(); the id, type and optional season query
     * parameters are what select a single title.
     */
    fun details(id: Int, type: String, season: Int? = null): DetailsResponse =
        getJson(Net.url("api/catalog", mapOf("id" to id, "type" to type, "season" to season)))

    /**
     * type and id go into the path itself, while season, episode and mode travel as query
     * parameters, with mode defaulting to "full".
     */
    fun streams(type: String, id: Int, season: Int? = null, episode: Int? = null, mode: String = "full"): StreamsResponse =
        getJson(Net.url("api/streams/$type/$id", mapOf("season" to season, "episode" to episode, "mode" to mode)))

    fun history(): HistoryResponse = getJson(Net.url("api/me/history"))

    fun removeHistory(id: Int, type: String) {
        // runCatching swallows network errors, and the response status is never inspected, so a
        // rejected delete looks the same as a successful one.
        runCatching {
            val req = Request.Builder().url(Net.url("api/me/history", mapOf("id" to id, "type" to type)))
                .header("User-Agent", Net.uaHeader()).delete().build()
            // The empty use block only closes the response so the connection is released.
            client.newCall(req).execute().use { }
        }
    }

    // ── Live TV / channels ──────────────────────────────────────────────────

    /** One paginated page of a TV channel's movies or series. */
    fun channel(slug: String, region: String, type: String, page: Int, sort: String = "popular"): ChannelPage =
        getJson(Net.url("api/design2/catalog", mapOf(
            "channel" to slug, "region" to region, "type" to type,
            "genre" to "all", "sort" to sort, "page" to page,
        )))

    // ── Short dramas ─────────────────────────────────────────────────────────

    /** One page of the short-drama feed for a language. */
    fun shorts(lang: String, page: Int): ShortFeed =
        getJson(Net.url("api/shorts/browse", mapOf("lang" to lang, "page" to page)))

    /** Short-drama episodes from start to end for a series key. */
    fun shortEpisodes(seoKey: String, start: Int, end: Int): ShortEpisodePage =
        getJson(Net.url("api/shorts/episodes", mapOf("key" to seoKey, "start" to start, "end" to end)))

    // ── In-app update ────────────────────────────────────────────────────────

    fun appVersion(versionCode: Int): AppVersionResponse =
        getJson(Net.url("api/app/version", mapOf("versionCode" to versionCode)))

    // ── Socials + notifications ──────────────────────────────────────────────

    fun socials(): List<SocialLink> = try {
        // Any failure, whether from the network, a non-2xx status or decoding, yields an empty
        // list.
        getJson<SocialsResponse>(Net.url("api/app/socials")).items
    } catch (_: Exception) { emptyList() }

    /**
     * Unlike socials, failures here propagate to the caller.
     */
    fun appNotifications(): List<AppNotification> =
        getJson<AppNotificationsResponse>(Net.url("api/app/notifications")).items

    // ── Progress sync (empty on failure) ─────────────────────────────────────

    fun progressFeed(): ProgressResponse = try {
        // On any exception the caller gets a default-constructed ProgressResponse instead.
        getJson(Net.url("api/me/progress"))
    } catch (_: Exception) { ProgressResponse() }

    /**
     * Converts the stored seconds to milliseconds; for example, positionSec 95 gives 95000. A
     * missing progress entry or any failure gives 0.
     */
    fun resumeMs(id: Int, type: String, season: Int? = null, episode: Int? = null): Long = try {
        val r = getJson<ResumeResponse>(
            Net.url("api/me/progress", mapOf("id" to id, "type" to type, "season" to season, "episode" to episode)),
        )
        (r.progress?.positionSec ?: 0L) * 1000L
    } catch (_: Exception) { 0L }

    fun recordProgress(
        id: Int, type: String, season: Int?, episode: Int?,
        positionSec: Long, durationSec: Long, title: String, poster: String, backdrop: String,
    ) {
        // The JSON keys tmdbId and mediaType match the ones addToList sends.
        val body = JSONObject().apply {
            put("tmdbId", id)
            put("mediaType", type)
            // season and episode are omitted entirely when null, rather than written as JSON null.
            if (season != null) put("season", season)
            if (episode != null) put("episode", episode)
            put("positionSec", positionSec)
            put("durationSec", durationSec)
            put("title", title)
            put("poster", poster)
            put("backdrop", backdrop)
        }
        // Errors are discarded, and postJson never checks the status, so a progress write can be
        // lost without notice.
        runCatching { postJson(Net.url("api/me/progress"), body) }
    }

    // ── Watchlist ("My list"), best-effort, empty on failure ─────────────────

    fun watchlist(): List<WatchlistItem> = try {
        // The watchlist reads as empty both when the list is empty and when the call fails.
        getJson<WatchlistResponse>(Net.url("api/me/watchlist")).items
    } catch (_: Exception) { emptyList() }

    fun addToList(t: CatalogTitle) {
        // Best-effort: any failure while building or sending the body is silently dropped.
        runCatching {
            val body = JSONObject().apply {
                put("tmdbId", t.id)
                put("mediaType", t.mediaType)
                put("title", t.title)
                put("poster", t.poster)
            }
            postJson(Net.url("api/me/watchlist"), body)
        }
    }

    fun removeFromList(id: Int, type: String) {
        runCatching {
            val req = Request.Builder().url(Net.url("api/me/watchlist", mapOf("id" to id, "type" to type)))
                .header("User-Agent", Net.uaHeader()).delete().build()
            client.newCall(req).execute().use { }
        }
    }

    // ── Account (credentials + OTP endpoints) ────────────────────────────────

    /** The signed-in user, or null when there is none or the call fails. */
    fun session(): SessionUser? = try {
        // Returns null both when the response has no user and when the request or decoding fails;
        // signIn depends on this to judge success.
        getJson<SessionResponse>(Net.url("api/auth/session")).user
    } catch (_: Exception) { null }

    /** Email + password login. True when a session exists afterwards. */
    fun signIn(email: String, password: String): Boolean = try {
        // The CSRF token must be fetched before the credentials form is posted, since the form
        // carries it. If this fetch fails, signIn returns false.
        val csrf = getJson<CsrfResponse>(Net.url("api/auth/csrf")).csrfToken
        val form = okhttp3.FormBody.Builder()
            .add("csrfToken", csrf)
            .add("email", email)
            .add("password", password)
            .add("callbackUrl", "https://streaming.example")
            .add("json", "true")
            .build()
        val req = Request.Builder().url(Net.url("api/auth/callback/credentials"))
            .header("User-Agent", Net.uaHeader()).post(form).build()
        // The callback response is closed unread, and success is instead decided by the session
        // check that follows.
        client.newCall(req).execute().use { }
        session() != null
    } catch (_: Exception) { false }

    /** Signup step 1. Returns an error message, or null on success. */
    fun signUpRequest(email: String, password: String, name: String?): String? {
        val body = JSONObject().apply {
            put("email", email)
            put("password", password)
            // A null or blank name is left out of the body.
            if (!name.isNullOrBlank()) put("name", name)
        }
        // Returns null on a 2xx response, otherwise the server's error message or a generic
        // fallback.
        return postForError(Net.url("api/auth/otp/request"), body)
    }

    /** Signup step 2 → verify the OTP code. Returns an error message, or null on success. */
    fun signUpVerify(email: String, code: String): String? {
        val body = JSONObject().apply {
            put("email", email)
            put("code", code)
        }
        return postForError(Net.url("api/auth/otp/verify"), body)
    }

    /** Password-reset step 1. Error message or null on success. */
    fun resetRequest(email: String): String? {
        val body = JSONObject().apply {
            put("email", email)
        }
        return postForError(Net.url("api/auth/reset/request"), body)
    }

    /** Password-reset step 2 → set a new password with the code. Error or null. */
    fun resetVerify(email: String, code: String, password: String): String? {
        val body = JSONObject().apply {
            put("email", email)
            put("code", code)
            put("password", password)
        }
        return postForError(Net.url("api/auth/reset/verify"), body)
    }

    /** Sign out via the signout endpoint. Best-effort. */
    fun signOut() {
        // Follows the same CSRF-then-form sequence as signIn. Every failure is ignored, and no
        // session check is made afterwards.
        runCatching {
            val csrf = getJson<CsrfResponse>(Net.url("api/auth/csrf")).csrfToken
            val form = okhttp3.FormBody.Builder()
                .add("csrfToken", csrf)
                .add("callbackUrl", "https://streaming.example")
                .add("json", "true")
                .build()
            val req = Request.Builder().url(Net.url("api/auth/signout"))
                .header("User-Agent", Net.uaHeader()).post(form).build()
            client.newCall(req).execute().use { }
        }
    }

    /**
     * Throws only on network errors; the status code and response body are ignored.
     */
    private fun postJson(url: okhttp3.HttpUrl, body: JSONObject) {
        val req = Request.Builder().url(url).header("User-Agent", Net.uaHeader())
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        client.newCall(req).execute().use { }
    }

    /** POST a JSON body and surface the API's `{error}` message on failure (null = ok). */
    private fun postForError(url: okhttp3.HttpUrl, body: JSONObject): String? {
        val req = Request.Builder().url(url).header("User-Agent", Net.uaHeader())
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        // The body is read before the status check so the error text is available once the
        // response is closed.
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (resp.isSuccessful) return null
            return try {
                // When the body is not a decodable ErrorResponse, for example an HTML 502 page,
                // the result falls back to "Request failed (502)".
                json.decodeFromString<ErrorResponse>(text).error
            } catch (_: Exception) {
                "Request failed (${resp.code})"
            }
        }
    }
}
