package site.movi47.app.data

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Playback and engagement events, posted to the backend in batches off the main thread; best-effort. */
object Analytics {
    private val queue = ConcurrentLinkedQueue<JSONObject>()
    private val sender = Executors.newSingleThreadExecutor { r -> Thread(r, "movi47-analytics").apply { isDaemon = true } }
    private val client = OkHttpClient()

    fun playStart(id: Int, type: String, season: Int?, episode: Int?, title: String, provider: String?, ttfbMs: Long) =
        track("play_start", id, type, season, episode) { put("title", title); put("provider", provider); put("ttfbMs", ttfbMs) }

    fun playError(id: Int, type: String, season: Int?, episode: Int?, provider: String, code: String) =
        track("play_error", id, type, season, episode) { put("provider", provider); put("code", code) }

    fun playHeartbeat(id: Int, type: String, season: Int?, episode: Int?, provider: String?) =
        track("play_heartbeat", id, type, season, episode) { put("provider", provider) }

    fun playComplete(
        id: Int, type: String, season: Int?, episode: Int?, title: String?, provider: String?,
        positionSec: Long, durationSec: Long, rebuffers: Int, rebufferMs: Long,
    ) = track("play_complete", id, type, season, episode) {
        put("title", title); put("provider", provider); put("positionSec", positionSec)
        put("durationSec", durationSec); put("rebuffers", rebuffers); put("rebufferMs", rebufferMs)
    }

    fun watchlistAdd(id: Int, type: String, title: String) =
        track("watchlist_add", id, type, null, null) { put("title", title) }

    /** Sends whatever is queued now. */
    fun flush() = sender.execute(::send)

    private fun track(event: String, id: Int, type: String, season: Int?, episode: Int?, extra: JSONObject.() -> Unit) {
        queue.add(JSONObject().apply {
            put("event", event); put("tmdbId", id); put("mediaType", type)
            if (season != null) put("season", season)
            if (episode != null) put("episode", episode)
            put("at", System.currentTimeMillis())
            extra()
        })
        // Play starts and errors go out at once; the rest ride along with the next send or flush.
        if (event == "play_start" || event == "play_error") flush()
    }

    private fun send() {
        val batch = JSONArray()
        while (true) batch.put(queue.poll() ?: break)
        if (batch.length() == 0) return
        runCatching {
            val body = JSONObject().put("events", batch).toString().toRequestBody("application/json".toMediaType())
            val req = Request.Builder().url(Net.url("api/analytics")).header("User-Agent", Net.uaHeader()).post(body).build()
            client.newCall(req).execute().use { }
        }
    }
}
