/*
 * Runs a full-screen landscape video player for one title: it reads the title's identity from
 * intent extras, builds the Compose player screen around a PlayerController, and resolves stream
 * sources to hand to that controller. A "fast" and a "full" server pass run concurrently with a
 * resume-position lookup. The first non-empty list starts playback, a later list is appended, and
 * PapaResolver is tried when both passes come back empty. The playbackStarted flag is the shared
 * state that decides set-versus-append, whether the fallback runs and whether a completion report
 * is sent.
 */
package site.movi47.app.player

import android.app.PictureInPictureParams
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import site.movi47.app.data.Analytics
import site.movi47.app.data.Net
import site.movi47.app.data.StreamsResponse
import site.movi47.app.ui.Movi47Theme

/**
 * Full-screen landscape player. Resolves the sources for a title and
 * lets the user pick one.
 */
class PlayerActivity : ComponentActivity() {
    /**
     * Created in onCreate before setContent and all wiring, so every later method can rely on it;
     * onDestroy releases it last.
     */
    private lateinit var controller: PlayerController
    /** Set true once a resolution pass (or PAPA) returned at least one
     *  playable stream. The two passes (fast, full) flip this on
     *  whichever finishes first; the second pass APPENDS to the
     *  controller's source list so the user can switch later. */
    private var playbackStarted = false
    /** Provider name of the source we currently claim to be playing,
     *  kept so heartbeat pings carry it. */
    private var lastProvider: String? = null
    /** When the user opened this activity — used for time-to-play on
     *  a cold start. */
    private val openedAt = System.currentTimeMillis()
    /**
     * Daemon timer created on the first cold source-ready event; cancelled before any replacement
     * and in onDestroy.
     */
    private var heartbeat: java.util.Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Landscape only — the player is a full-screen landscape surface.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // Keeps the display from sleeping while this window is visible, since playback produces no
        // touch input.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Let the picture flow into notches / the display cutout.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            window.apply {
                val lp = attributes
                // API 30+ lets content extend into the cutout on every edge; on API 28–29
                // SHORT_EDGES is used, which in landscape covers the sides where a notch sits.
                lp.layoutInDisplayCutoutMode = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
                    android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                else android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                // Reassigning attributes is what applies the changed layout params to the window;
                // mutating lp alone would not take effect.
                attributes = lp
            }
        }
        goImmersive()

        controller = PlayerController(this)

        // A missing id becomes 0, which skips the poster lookup below but is still passed to every
        // resolver call.
        val id = intent.getIntExtra(EXTRA_ID, 0)
        val type = intent.getStringExtra(EXTRA_TYPE) ?: "movie"
        // Season and episode use -1 as the absent marker, and takeIf turns any value of 0 or less
        // into null. For example, a season extra of 0 becomes null, API calls receive null, and
        // the screen shows season 1.
        val season = intent.getIntExtra(EXTRA_SEASON, -1).takeIf { it > 0 }
        val episode = intent.getIntExtra(EXTRA_EPISODE, -1).takeIf { it > 0 }
        val title = intent.getStringExtra(EXTRA_TITLE) ?: "Now playing"
        // Declared var because the background lookup may replace it; the onProgress lambda reads
        // it at call time, so reports sent after the lookup finishes carry the fetched image.
        var poster = intent.getStringExtra(EXTRA_POSTER) ?: ""

        // If we have an id but no poster, look up the backdrop (or the
        // poster) in the background; a failed lookup is ignored.
        if (poster.isBlank() && id > 0) {
            Thread {
                // Any network failure becomes null and leaves poster blank; otherwise the backdrop
                // is preferred and the poster is used only when the backdrop is blank.
                val d = runCatching { Net.api.details(id, type, season).details }.getOrNull()
                if (d != null) poster = d.backdrop.ifBlank { d.poster }
            }.start()
        }

        setContent {
            Movi47Theme {
                PlayerScreen(
                    controller = controller,
                    title = title,
                    isTv = type == "tv",
                    season = season ?: 1,
                    episode = episode ?: 1,
                    year = intent.getStringExtra(EXTRA_YEAR).orEmpty(),
                    runtimeMinutes = intent.getIntExtra(EXTRA_RUNTIME, 0),
                    onBack = { finish() },
                    onPip = { enterPip() },
                    onBrightnessChange = { v ->
                        window.attributes = window.attributes.apply {
                            // Clamped so the window is never fully dark: 0.0 becomes 0.05 and 1.3
                            // becomes 1.0.
                            screenBrightness = v.coerceIn(0.05f, 1.0f)
                        }
                    },
                    initialBrightness = 1.0f,
                    onProgress = { cur, dur ->
                        // Report progress on a background thread.
                        Thread { Net.api.recordProgress(id, type, season, episode, cur, dur, title, poster, poster) }
                            .start()
                    },
                )
            }
        }
        // Analytics — wire controller callbacks BEFORE we start resolving.
        wireAnalytics(id, type, season, episode, title)
        // Marks PAPA as offered before resolving; the automatic fallback in resolve turns the
        // offer off once PAPA becomes the only source.
        wirePapa(id, type, season, episode)
        // Kick off the resume-position lookup + the two-pass resolve.
        // They run in parallel; the player starts as soon as either pass
        // returns its first source.
        resolve(id, type, season, episode)
    }

    /** Gather the resume-position GET and both resolution passes
     *  concurrently, then hand the first available source list to the
     *  controller. The later pass APPENDS its sources so the Source
     *  picker fills up without interrupting playback. */
    private fun resolve(id: Int, type: String, season: Int?, episode: Int?) {
        // lifecycleScope cancels these coroutines when the activity is destroyed, so pending
        // passes stop before publishing to a released controller.
        lifecycleScope.launch {
            // Started as a Deferred so both passes can share it; a failed lookup yields 0L.
            val resumeMs = async(Dispatchers.IO) {
                runCatching { Net.api.resumeMs(id, type, season, episode) }.getOrDefault(0L)
            }
            // publish runs on lifecycleScope's main dispatcher and only the network call moves to
            // IO, so the check-and-set of playbackStarted inside publish never runs on two threads
            // at once.
            val fast = launch { publish(resumeMs, "fast", withContext(Dispatchers.IO) {
                runCatching { Net.api.streams(type, id, season, episode, "fast") }
                    .onFailure { Log.w("Movi47", "fast pass failed: ${it.message}") }
                    .getOrNull()
            }) }
            // A failed full pass is logged and becomes null, which publish treats as an empty
            // result.
            val full = launch { publish(resumeMs, "full", withContext(Dispatchers.IO) {
                runCatching { Net.api.streams(type, id, season, episode, "full") }
                    .onFailure { Log.w("Movi47", "full pass failed: ${it.message}") }
                    .getOrNull()
            }) }
            // Wait for both so we know for sure whether anything came
            // back before trying PAPA. If FAST landed quickly the
            // player is already on screen with sources; FULL appends.
            joinAll(fast, full)
            // True only if at least one pass published a non-empty list.
            if (playbackStarted) return@launch
            // Server-side passes returned nothing; fall back to PAPA.
            Log.w("Movi47", "no sources from either pass — trying PAPA")
            // Returns a single stream or null.
            val papa = PapaResolver.resolve(this@PlayerActivity, type, id, season, episode)
            if (papa == null) {
                // With no source from any path, the player closes.
                finish()
                return@launch
            }
            playbackStarted = true
            // Withdraws the manual PAPA option, since PAPA is now the active source.
            controller.papaOffered = false
            // The resume lookup may still be in flight when both passes return nothing, so this
            // await can suspend.
            controller.setStreams(listOf(papa), resumeMs.await())
        }
    }

    /**
     * Drops streams with blank URLs. The first non-empty call sets the list and starts at the
     * resume position, and later calls append. For example, fast returns 3 streams with one blank
     * URL, so 2 are set; full then returns 5, and all 5 are appended.
     */
    private suspend fun publish(resumeMs: kotlinx.coroutines.Deferred<Long>, tag: String, resp: StreamsResponse?) {
        val srcs = (resp?.streams ?: emptyList()).filter { it.url.isNotBlank() }
        // totalMs falls back to -1 when the pass failed, for the log line only.
        val ms = resp?.totalMs ?: -1L
        Log.i("Movi47", "$tag pass: ${srcs.size} sources in ${ms}ms from ${srcs.map { it.provider }.distinct().joinToString("+")}")
        // An empty result never sets playbackStarted, which leaves room for the other pass or the
        // fallback.
        if (srcs.isEmpty()) return
        // The flag is checked after this suspension point, so a pass that finished while this one
        // waited is already seen.
        val resume = resumeMs.await()
        if (playbackStarted) {
            controller.appendStreams(srcs)
        } else {
            playbackStarted = true
            controller.setStreams(srcs, resume)
        }
    }

    /** Skip BOTH server passes and go straight to PAPA. */
    @Suppress("unused")
    private suspend fun forcePapa(type: String, id: Int, season: Int?, episode: Int?) {
        // Resolves PAPA directly and calls setStreams without a resume position.
        Log.i("Movi47", "forcePapa: skipping both passes")
        val papa = PapaResolver.resolve(this@PlayerActivity, type, id, season, episode)
        if (papa == null) {
            Log.w("Movi47", "forcePapa: PAPA returned null")
            finish()
            return
        }
        playbackStarted = true
        controller.papaOffered = false
        controller.setStreams(listOf(papa))
    }

    private fun wirePapa(id: Int, type: String, season: Int?, episode: Int?) {
        // Offer PAPA as a manual fallback; the controller requests it
        // through the callback below.
        controller.papaOffered = true
        // The controller triggers this callback; the result, possibly null, goes back through
        // papaResolved, and the controller decides what a null means.
        controller.onRequestPapa = {
            lifecycleScope.launch {
                val s = PapaResolver.resolve(this@PlayerActivity, type, id, season, episode)
                controller.papaResolved(s)
            }
        }
    }

    private fun wireAnalytics(id: Int, type: String, season: Int?, episode: Int?, title: String) {
        // On a cold start, time-to-play is measured from openedAt rather than readyMs. For
        // example, a source ready 4200 ms after the activity opened reports 4200 whatever readyMs
        // says. The provider falls back to the stream name when it is blank.
        controller.onSourceReady = { stream, readyMs, cold ->
            lastProvider = stream.provider.ifBlank { stream.name }
            Analytics.playStart(id, type, season, episode, title, lastProvider,
                if (cold) (System.currentTimeMillis() - openedAt) else readyMs)
            // Start the 60-sec heartbeat on first ready.
            if (cold) startHeartbeat(id, type, season, episode)
        }
        // Uses the same provider-or-name fallback but leaves lastProvider unchanged.
        controller.onSourceError = { stream, code ->
            Analytics.playError(id, type, season, episode, stream.provider.ifBlank { stream.name }, code)
        }
    }

    private fun startHeartbeat(id: Int, type: String, season: Int?, episode: Int?) {
        // Cancels any earlier timer so repeated cold events never stack heartbeats.
        heartbeat?.cancel()
        // A daemon thread, so the timer alone does not keep the process alive.
        val t = java.util.Timer("movi47-hb", true)
        t.scheduleAtFixedRate(object : java.util.TimerTask() {
            override fun run() {
                // Runs on the timer thread every 60 s, with the first run 60 s after start; paused
                // minutes send nothing.
                if (controller.playing) {
                    Analytics.playHeartbeat(id, type, season, episode, lastProvider)
                }
            }
        }, 60_000L, 60_000L)
        heartbeat = t
    }

    private fun goImmersive() {
        // Lays content behind the system bars, then hides them; a swipe shows them briefly.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val c = WindowInsetsControllerCompat(window, window.decorView)
        c.hide(WindowInsetsCompat.Type.systemBars())
        c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplied whenever focus returns, because dialogs or other windows can bring the bars
        // back.
        if (hasFocus) goImmersive()
    }

    private fun enterPip() {
        // Picture-in-picture needs API 26, so older devices do nothing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                // Uses a fixed 16:9 window; any exception is swallowed, so on devices that refuse
                // PiP the button does nothing.
                val ratio = android.util.Rational(16, 9)
                enterPictureInPictureMode(
                    PictureInPictureParams.Builder().setAspectRatio(ratio).build()
                )
            } catch (_: Exception) {}
        }
    }

    /**
     * Outside PiP, setting playWhenReady to false pauses without releasing the player, so a return
     * to the activity can resume.
     */
    override fun onStop() {
        super.onStop()
        // In PiP we keep playing; otherwise pause to be a good citizen.
        if (!isInPictureInPictureMode) controller.player.playWhenReady = false
    }

    override fun onDestroy() {
        // Stopped first so no heartbeat fires after the completion report.
        heartbeat?.cancel(); heartbeat = null
        // Fire playComplete only if we actually played — covers both
        // "watched to the end" and "user backed out partway".
        if (playbackStarted) {
            // Converts milliseconds to whole seconds by truncation: 90 500 ms becomes 90. Duration
            // reports 0 when it is unknown or not positive.
            val posSec = (controller.player.currentPosition / 1000)
            val durSec = if (controller.duration > 0) controller.duration / 1000 else 0L
            // Extras are read again because onCreate's locals are out of scope, with the same
            // defaults and the same takeIf rules.
            Analytics.playComplete(
                intent.getIntExtra(EXTRA_ID, 0),
                intent.getStringExtra(EXTRA_TYPE) ?: "movie",
                intent.getIntExtra(EXTRA_SEASON, -1).takeIf { it > 0 },
                intent.getIntExtra(EXTRA_EPISODE, -1).takeIf { it > 0 },
                intent.getStringExtra(EXTRA_TITLE),
                lastProvider,
                posSec, durSec,
                controller.rebuffers, controller.rebufferMs,
            )
            Analytics.flush()
        }
        super.onDestroy()
        // Released after the completion report has read position, duration and rebuffer counts
        // from the controller.
        controller.release()
    }

    /**
     * Intent keys callers use to launch the player; absent extras fall back to the defaults
     * applied in onCreate.
     */
    companion object {
        const val EXTRA_ID = "id"
        const val EXTRA_TYPE = "type"
        const val EXTRA_SEASON = "season"
        const val EXTRA_EPISODE = "episode"
        const val EXTRA_TITLE = "title"
        const val EXTRA_POSTER = "poster"
        const val EXTRA_YEAR = "year"
        const val EXTRA_RUNTIME = "runtime"
        const val EXTRA_FORCE_PAPA = "forcePapa"
    }
}
