package site.movi47.app.player

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import site.movi47.app.data.Stream
import java.io.ByteArrayInputStream

/**
 * Captures a **direct HLS playlist** from the `cinesrc.st` embed ("PAPA").
 *
 * The embed is loaded in an off-screen WebView and the playlist request the
 * page makes to its API is intercepted.
 *
 * We hand back a [Stream] carrying `cookies` = the WebView's cinesrc.st
 * cookie jar, with the page Referer + browser UA.
 *
 * Best effort only — if no playlist is captured or anything fails, this
 * returns null. All WebView work runs on the main thread.
 */
object PapaResolver {

    private const val ORIGIN = "https://cinesrc.st"
    private const val DESKTOP_UA =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/153.0.0.0 Safari/537.36"

    // The signal we're waiting for: the player requesting the HLS playlist.
    private val PLAYLIST_RE = Regex("""/api/playlist/.+\.m3u8""")

    // Cheap resources we never need — blocked to speed up loading.
    private val WASTE_RE = Regex(
        """\.(png|jpe?g|webp|gif|svg|ico|woff2?|ttf|otf|mp4|ts|m4s|aac|vtt)($|\?)""",
        RegexOption.IGNORE_CASE,
    )

    private val NUDGE_JS = """
        (function () {
          try {
            var v = document.querySelector('video');
            if (v) { v.muted = true; try { v.play(); } catch (e) {} }
          } catch (e) {}
        })();
    """.trimIndent()

    /** Build the cinesrc embed URL for a movie or a TV episode. */
    private fun embedUrl(type: String, tmdbId: Int, season: Int?, episode: Int?): String {
        val kind = if (type == "tv") "tv" else "movie"
        val base = "$ORIGIN/embed/$kind/$tmdbId"
        if (type != "tv") return base
        val params = buildList {
            if (season != null) add("season=$season")
            if (episode != null) add("episode=$episode")
        }
        return if (params.isEmpty()) base else "$base?${params.joinToString("&")}"
    }

    /** Resolve a PAPA HLS [Stream] for the given title, or null if it can't. */
    @SuppressLint("SetJavaScriptEnabled")
    suspend fun resolve(
        context: Context,
        type: String,
        tmdbId: Int,
        season: Int? = null,
        episode: Int? = null,
        timeoutMs: Long = 60_000L,
    ): Stream? = withContext(Dispatchers.Main) {
        val deferred = CompletableDeferred<String>()
        var wv: WebView? = null
        try {
            // Using the application context keeps the WebView from holding on to an Activity.
            wv = WebView(context.applicationContext)
            wv.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                mediaPlaybackRequiresUserGesture = false
                userAgentString = DESKTOP_UA
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                loadsImagesAutomatically = false
                cacheMode = WebSettings.LOAD_DEFAULT
            }
            CookieManager.getInstance().apply {
                setAcceptCookie(true)
                // Third-party cookie acceptance is set per WebView, so it applies only to this
                // instance.
                setAcceptThirdPartyCookies(wv, true)
            }
            // Give the page a 1280x720 layout box; the view is never attached.
            wv.measure(1280, 720)
            wv.layout(0, 0, 1280, 720)

            wv.webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(
                    view: WebView?,
                    request: WebResourceRequest?,
                ): WebResourceResponse? {
                    val url = request?.url?.toString() ?: return null
                    // The single signal we need: the live playlist request.
                    if (PLAYLIST_RE.containsMatchIn(url)) {
                        // complete() keeps only the first playlist URL, and any later matches are
                        // still blocked. Returning an empty response means the page's own player
                        // never fetches the playlist.
                        deferred.complete(url)
                        return blocked()
                    }
                    // Kill cheap resources so the page settles faster.
                    if (WASTE_RE.containsMatchIn(url)) return blocked()
                    return null
                }
            }
            // Load once, then nudge muted playback a few times in case the
            // player needs it to fire the request.
            wv.loadUrl(embedUrl(type, tmdbId, season, episode))
            val nudge = launch {
                repeat(3) {
                    delay(2000)
                    // Nudges fire at roughly 2s, 4s and 6s after loadUrl, and stop once a playlist
                    // has been captured.
                    if (deferred.isCompleted) return@launch
                    try { wv.evaluateJavascript(NUDGE_JS, null) } catch (_: Throwable) {}
                }
            }

            // On timeout this yields null. The nudge job is cancelled either way so it stops
            // touching the WebView.
            val captured = withTimeoutOrNull(timeoutMs) { deferred.await() }
            nudge.cancel()
            if (captured == null) {
                Log.w("Movi47", "PAPA: no playlist captured for $type/$tmdbId")
                return@withContext null
            }
            // The cookie jar is read only after capture, so it includes cookies the page set
            // before requesting the playlist. A null jar becomes "".
            val cookies = CookieManager.getInstance().getCookie(ORIGIN).orEmpty()
            Log.i("Movi47", "PAPA: captured playlist (cookies=${cookies.isNotBlank()}) ${captured.take(90)}")
            Stream(
                source = "PAPA",
                label = "PAPA · 1080p",
                url = captured,
                quality = "1080p",
                server = "cinesrc",
                kind = "hls",
                headers = mapOf(
                    "Referer" to "$ORIGIN/",
                    "User-Agent" to DESKTOP_UA,
                    "Accept" to "*/*",
                ),
                cookies = cookies,
                cookieHost = "cinesrc.st",
            )
        } catch (e: Exception) {
            Log.w("Movi47", "PAPA resolve failed: ${e.message}")
            null
        } finally {
            // This runs on Main, like the rest of the WebView work, on success, failure or
            // timeout. Swapping in a plain client detaches the capture callback before destroy().
            wv?.let {
                try {
                    it.stopLoading()
                    it.loadUrl("about:blank")
                    it.webViewClient = WebViewClient()
                    it.destroy()
                } catch (_: Throwable) {}
            }
        }
    }

    /**
     * The empty body stands in for a blocked resource without a network fetch.
     */
    private fun blocked(): WebResourceResponse =
        WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
}
