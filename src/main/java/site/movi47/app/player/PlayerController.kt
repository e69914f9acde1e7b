package site.movi47.app.player

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import java.util.Locale
import site.movi47.app.data.Net
import site.movi47.app.data.Stream

/**
 * Wraps ExoPlayer around an ordered list of streams: source selection, failover,
 * audio language, quality and subtitle tracks.
 */
@OptIn(UnstableApi::class)
class PlayerController(context: Context) {
    /** A usable quality rendition from the adaptive manifest. */
    data class QualityOption(
        val label: String,
        val groupIndex: Int,
        val trackIndex: Int,
        val height: Int,
    )

    data class SubtitleOption(val label: String, val id: String)

    /**
     * Indices into streams; cleared only by setStreams, since appending never shifts existing
     * entries.
     */
    private val failed = HashSet<Int>()

    /** Streams in play-order; replaced by setStreams, extended by appendStreams. */
    val streams = mutableStateListOf<Stream>()
    var index by mutableIntStateOf(0)
        private set
    var playing by mutableStateOf(false)
        private set
    var buffering by mutableStateOf(true)
        private set
    /** Playback position only. Buffered head is exposed separately. */
    var position by mutableLongStateOf(0L)
    var duration by mutableLongStateOf(0L)
        private set
    /** Buffered-ahead position (loading progress). */
    var bufferedPosition by mutableLongStateOf(0L)

    /**
     * Resume point for the current source (0 = from start). Carried across source
     * hops so switching servers or failing over doesn't rewind to 0.
     */
    private var resumeAt = 0L
    /** Set when every source has failed; cleared when a source starts. */
    var error by mutableStateOf<String?>(null)
        private set
    /** True between a source hop and the next one reporting ready — drives the Loading overlay. */
    var switching by mutableStateOf(false)
        private set

    // ---- QoE telemetry ----
    /** Called once per source when it first gets ready: (stream, ms since start, first ready of this controller). */
    var onSourceReady: ((Stream, Long, Boolean) -> Unit)? = null
    /** Called with the failing stream and the player's error code name. */
    var onSourceError: ((Stream, String) -> Unit)? = null
    /** Wall-clock when the current source set mediaSource (reset per start()). */
    private var sourceStartedAt = 0L
    /** True once the current source reached STATE_READY — guards against double-reporting
     *  source ready on seek/re-prepare in the same source.
     *  Also gates rebuffer accounting: a stall only counts once the stream was playing,
     *  so initial buffering isn't counted as a rebuffer. */
    private var sourceReadyReported = false
    /** Wall-clock when a rebuffer stall began (0 = not currently stalled). */
    private var stallStartedAt = 0L
    /** Accumulated rebuffer stall count / duration for the current playback session. */
    var rebuffers = 0
        private set
    var rebufferMs = 0L
        private set

    /** Preferred audio language: sources of this language are tried first and the rest
     *  serve as ordered fallback. Null = auto: first source. */
    var wantedLanguage: String? = null
        private set
    private val prefs = context.getSharedPreferences("movi47-player", Context.MODE_PRIVATE)
    val player: ExoPlayer = run {
        // Playback starts after 1.5 s is buffered (3 s after a rebuffer), and the player keeps 30
        // to 120 s buffered ahead.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                /* minBufferMs */ 30_000,
                /* maxBufferMs */ 120_000,
                /* bufferForPlaybackMs */ 1_500,
                /* bufferForPlaybackAfterRebufferMs */ 3_000,
            ).build()
        ExoPlayer.Builder(context).setLoadControl(loadControl).build()
    }

    init {
        // Restore the persisted language pick so it survives recreating the controller.
        wantedLanguage = prefs.getString("audio-lang", null)
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(p: Boolean) { playing = p }
            override fun onPlaybackStateChanged(state: Int) {
                buffering = state == Player.STATE_BUFFERING
                // Start a stall timer whenever playback is stuck (buffering after ready).
                if (state == Player.STATE_BUFFERING && sourceReadyReported && stallStartedAt == 0L) {
                    stallStartedAt = System.currentTimeMillis()
                }
                if (state == Player.STATE_READY) {
                    switching = false
                    Log.i("Movi47", "ready [${index + 1}/${streams.size}] duration=${player.duration}ms")
                    // Close out a stall — count it, and add its duration to the rebuffer total.
                    if (stallStartedAt > 0) {
                        rebuffers += 1
                        rebufferMs += System.currentTimeMillis() - stallStartedAt
                        stallStartedAt = 0L
                    }
                    // First ready → report source ready exactly once per source.
                    if (!sourceReadyReported) {
                        sourceReadyReported = true
                        val ttfb = System.currentTimeMillis() - sourceStartedAt
                        // anyPlayReported is never reset, so only the first ready of this
                        // controller is reported as a cold start.
                        val coldStart = !anyPlayReported
                        anyPlayReported = true
                        streams.getOrNull(index)?.let { onSourceReady?.invoke(it, ttfb, coldStart) }
                    }
                }
                // Unknown durations are negative in ExoPlayer; they are shown as 0.
                if (state == Player.STATE_READY) duration = if (player.duration > 0) player.duration else 0
            }
            override fun onTracksChanged(tracks: Tracks) {
                tracksSnapshot = tracks
                rebuildQualityOptions(tracks)
                rebuildSubtitleOptions(tracks)
                // A source that just turned ready may now expose the wanted in-stream dub - pin it.
                applyWantedInStream()
                audioTick += 1 // new tracks (in-stream audio ready/changed) - refresh labels
            }
            override fun onPlayerError(error: PlaybackException) {
                Log.w("Movi47", "playback error on [${index + 1}/${streams.size}]: ${error.errorCodeName}")
                // Reported before nextSource() changes index, so the callback gets the stream that
                // actually failed.
                streams.getOrNull(index)?.let { onSourceError?.invoke(it, error.errorCodeName) }
                nextSource()
            }
        })
    }

    val current: Stream? get() = streams.getOrNull(index)
    /** True when there is at least one stream. */
    val hasStreams: Boolean get() = streams.isNotEmpty()

    /** First source of the wanted language to try. */
    private fun preferredStart(): Int {
        val want = wantedLanguage ?: return 0
        // Falls back to the first source when no source has the wanted language.
        return streams.indices.firstOrNull { langOf(it) == want } ?: 0
    }

    /** Languages for the language picker: English, the in-stream audio tracks, then each source's language. */
    fun languageOptions(): List<String> {
        audioTick // read so callers recompose on change
        val set = LinkedHashSet<String>()
        set.add("English")
        for (entry in inStreamAudio()) set.add(entry.first)
        // Blank source languages are listed as English, which is always offered first.
        for (stream in streams) set.add(stream.language.ifBlank { "English" })
        return set.toList()
    }

    /** Switch dub. Fast path: the active source carries this language as an in-stream
     *  track (multi-audio HLS) → switch with zero reload. Otherwise hop to a source of
     *  that language. The choice is stored and persisted as the wanted language first. */
    fun selectLanguage(lang: String) {
        wantedLanguage = lang
        // Persisted before the early return, so the pick is stored even when it is already the
        // current language.
        prefs.edit().putString("audio-lang", lang).apply()
        if (lang == currentLanguage) return
        val inStream = inStreamAudio().firstOrNull { it.first == lang }
        if (inStream != null) {
            val (g, t) = inStream.second
            tracksSnapshot.groups.getOrNull(g)?.let { group ->
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, t))
                    .build()
                audioTick += 1
                return
            }
        }
        // Only untried, non-current sources qualify; if none match, nothing changes but the wanted
        // language still steers later failovers.
        streams.indices.firstOrNull { it != index && it !in failed && langOf(it) == lang }
            ?.let { selectSource(it) }
    }

    /**
     * Blank or out-of-range entries count as English.
     */
    private fun langOf(i: Int) = streams.getOrNull(i)?.language?.ifBlank { "English" } ?: "English"

    /**
     * Pins the wanted language (default English) among the in-stream audio tracks:
     * if that track exists and isn't selected yet, override the selection to it;
     * otherwise leave the selection alone.
     */
    private fun applyWantedInStream() {
        // With no wanted language, English is pinned when the stream offers it.
        val want = wantedLanguage ?: "English"
        val match = inStreamAudio().firstOrNull { it.first == want } ?: return
        val group = tracksSnapshot.groups.getOrNull(match.second.first) ?: return
        // Tracks change often; re-applying an override already in effect is skipped.
        if (group.isTrackSelected(match.second.second)) return // already on it - leave it alone
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, match.second.second))
            .build()
    }

    // Incremented on track changes and in-stream audio switches, so the Compose
    // labels for language re-read the current selection.
    var audioTick by mutableIntStateOf(0)
        private set

    /** PAPA source UI state, shared between the composable and the host. */
    var papaOffered by mutableStateOf(false)
    var papaLoading by mutableStateOf(false)
    var papaFailed by mutableStateOf(false)
    /** Host hook that starts fetching the PAPA source; the result comes back via [papaResolved]. */
    var onRequestPapa: (() -> Unit)? = null

    /** Starts a PAPA fetch unless one is already running. */
    fun requestPapa() {
        if (papaLoading) return
        papaFailed = false
        papaLoading = true
        onRequestPapa?.invoke()
    }

    /** Called by the host with the result of the user-triggered PAPA fetch. */
    fun papaResolved(stream: Stream?) {
        papaLoading = false
        if (stream == null || stream.url.isBlank()) { papaFailed = true; return }
        papaOffered = false
        // Read before appending, because appendStreams may start a source and clear error.
        val wasEmpty = !hasStreams || error != null
        // appendStreams may drop it as a duplicate — either way, find the entry by URL
        // and switch to it if something was already playing.
        appendStreams(listOf(stream))
        val at = streams.indexOfFirst { it.url == stream.url }
        // The URL lookup also finds an entry that was dropped as a duplicate; selectSource ignores
        // the current index.
        if (at >= 0 && !wasEmpty) selectSource(at)
    }

    private var tracksSnapshot: Tracks = Tracks.EMPTY

    /** In-stream audio tracks flattened as (label, (groupIndex, trackIndex)). */
    private fun inStreamAudio(): List<Pair<String, Pair<Int, Int>>> {
        val out = mutableListOf<Pair<String, Pair<Int, Int>>>()
        tracksSnapshot.groups.forEachIndexed { gi, group ->
            if (group.type != C.TRACK_TYPE_AUDIO) return@forEachIndexed
            for (ti in 0 until group.length) {
                val f = group.getTrackFormat(ti)
                val name = langName(f.language) ?: continue
                // Tracks are de-duplicated by display name; the first group/track seen for a
                // language is the one used.
                if (out.none { it.first == name }) out += name to (gi to ti)
            }
        }
        // A single distinct language gives an empty list, so the in-stream fast path and pinning
        // only apply when there are at least two languages to choose from.
        return if (out.size > 1) out else emptyList() // single track = nothing to pick
    }

    /** Current audio language for the label — in-stream track if present, else the source's. */
    val currentLanguage: String
        get() {
            audioTick // read so callers recompose on change
            val group = tracksSnapshot.groups.firstOrNull { it.type == C.TRACK_TYPE_AUDIO && it.isSelected }
            val inStream = if (inStreamAudio().isNotEmpty() && group != null)
                (0 until group.length).firstOrNull { group.isTrackSelected(it) }
                    ?.let { langName(group.getTrackFormat(it).language) }
            else null
            return inStream
                ?: current?.language?.ifBlank { "English" }
                ?: "English"
        }

    /** Lowercase ISO-639 (or variant, "pt-BR") -> English name; null if none/undetermined. */
    private fun langName(code: String?): String? {
        // "und" and "mul" carry no single language and are left out of the picker.
        if (code.isNullOrBlank() || code == "und" || code == "mul") return null
        // Region is dropped before lookup: "pt-BR" -> "pt" -> "Portuguese". If Java has no name
        // and echoes the code back, the upper-cased code is used instead.
        val name = Locale(code.substringBefore('-'))
            .getDisplayLanguage(Locale.ENGLISH).takeUnless { it.isBlank() || it.equals(code, true) }
        return name ?: code.uppercase()
    }

    /** Pick a server by index and keep its language as the wanted one,
     *  so later automatic hops stay on that language. */
    fun pickServer(i: Int) {
        if (i !in streams.indices) return
        wantedLanguage = langOf(i)
        selectSource(i)
    }

    /**
     * Replace the source set and start from the first source of the wanted language,
     * resuming at [resumeMs].
     */
    fun setStreams(list: List<Stream>, resumeMs: Long = 0L) {
        streams.clear()
        streams.addAll(list)
        failed.clear()
        // A new source set allows one new late language hop.
        lateLangSwitchDone = false
        index = 0
        // Negative resume positions start from 0.
        resumeAt = resumeMs.coerceAtLeast(0L) // resume an in-progress title exactly once
        if (list.isNotEmpty()) start(preferredStart())
    }

    /** True once we've made the one-time late language hop (so it doesn't fight the user). */
    private var lateLangSwitchDone = false

    /**
     * Append newly-fetched sources, skipping blank URLs and duplicates. If the current
     * source failed, play the first appended one; if there were none, start as setStreams
     * does; otherwise, within the first 30s,
     * hop once to the first appended source of the wanted language.
     */
    fun appendStreams(list: List<Stream>) {
        val seen = streams.mapTo(HashSet()) { identityOf(it) }
        // seen.add is false for an identity already present, so duplicates within the incoming
        // list are dropped too.
        val fresh = list.filter { it.url.isNotBlank() && seen.add(identityOf(it)) }
        if (fresh.isEmpty()) return
        // Index of the first appended entry; existing indices, including those in failed, stay
        // valid.
        val first = streams.size
        streams.addAll(fresh)
        Log.i("Movi47", "appended ${fresh.size} sources -> ${streams.size} total")
        when {
            // Recovery starts the first appended source whatever its language.
            error != null -> { switching = true; start(first) } // selected source is dead → recover
            // Nothing was there to play yet: start as setStreams does.
            first == 0 -> start(preferredStart())
            else -> {
                // Sources of the wanted language arrived after we started on another one:
                // move to the first appended source OF that language -- but only in the
                // first 30s of playback.
                val want = wantedLanguage
                // Position is in ms, so the late hop only happens in the first 30 s, and at most
                // once per setStreams.
                if (want != null && !lateLangSwitchDone && langOf(index) != want && player.currentPosition < 30_000) {
                    val hit = (first until streams.size).firstOrNull { langOf(it) == want }
                    if (hit != null) {
                        lateLangSwitchDone = true
                        selectSource(hit)
                    }
                }
            }
        }
    }

    /** The current source failed: move on to the next untried one, or give up with an error. */
    private fun nextSource() {
        // Taken before marking the source failed so the next source seeks to where this one
        // stopped; negative positions become 0.
        resumeAt = player.currentPosition.coerceAtLeast(0L) // carry progress into the next source
        failed.add(index)
        // Failover tries same-language servers first, then English, then any server
        // that hasn't failed yet.
        val want = wantedLanguage ?: langOf(index)
        // Candidate order wraps around and skips the failing index itself; with 5 streams and
        // index 2 it is 3, 4, 0, 1.
        val order = (index + 1 until streams.size) + (0 until index)
        // Three passes over the same order: wanted language (or the failing source's own language
        // when none is wanted), then English, then anything not yet failed.
        val next = order.firstOrNull { it !in failed && langOf(it) == want }
            ?: order.firstOrNull { it !in failed && langOf(it) == "English" }
            ?: order.firstOrNull { it !in failed }
        // Index stays on the last failed source; only setStreams, appendStreams or a manual pick
        // start playback again.
        if (next == null) error = "All sources failed"
        else { switching = true; start(next) }
    }

    fun selectSource(i: Int) {
        // Picking the current source or an out-of-range index does nothing.
        if (i == index || i !in streams.indices) return
        resumeAt = player.currentPosition.coerceAtLeast(0L) // keep position across manual hops
        switching = true
        start(i)
    }

    private fun start(i: Int) {
        index = i
        error = null
        val s = streams[i]
        // Per-source request headers for the media client.
        Net.playbackHeaders.headers = s.headers
        // Cookies for this source, if any (blank = none).
        Net.playbackHeaders.cookies = s.cookies.takeIf { it.isNotBlank() }
        // Host those cookies are bound to (blank = none).
        Net.playbackHeaders.cookieHost = s.cookieHost.takeIf { it.isNotBlank() }

        val dataSourceFactory = OkHttpDataSource.Factory(Net.mediaClient)

        val mediaItem = MediaItem.Builder()
            .setUri(s.url)
            .setMimeType(if (s.isHls) MimeTypes.APPLICATION_M3U8 else null)
            .build()

        val mediaSource: MediaSource = if (s.isHls) {
            HlsMediaSource.Factory(dataSourceFactory)
                // Build tracks from the playlist alone instead of loading media chunks first.
                .setAllowChunklessPreparation(true)
                .createMediaSource(mediaItem)
        } else {
            ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
        }
        // Cleared so options from the previous source, whose group indices no longer apply, aren't
        // offered before new tracks arrive.
        qualities.clear()
        selectedQuality = -1
        subtitles.clear()
        subtitlesOn = false

        // Begin per-source QoE timing.
        sourceStartedAt = System.currentTimeMillis()
        // Reset so each new source reports ready once and its initial buffering is not taken as a
        // stall.
        sourceReadyReported = false
        stallStartedAt = 0L

        player.setMediaSource(mediaSource)
        // Seek is set before prepare so loading begins at the resume point.
        if (resumeAt > 0L) player.seekTo(resumeAt)
        player.prepare()
        player.playWhenReady = true
        Log.i("Movi47", "playing [${i + 1}/${streams.size}] ${label(s)} -> ${s.url.take(80)}")
    }

    fun playPause() { if (player.isPlaying) player.pause() else player.play() }
    fun seekTo(ms: Long) {
        // The upper bound applies only once the duration is known.
        val to = ms.coerceIn(0, if (duration > 0) duration else Long.MAX_VALUE)
        player.seekTo(to)
        // Reflect the seek in the scrubber immediately.
        position = to
    }
    /**
     * Relies on seekTo's clamp: at 5 s, nudging by -10 s seeks to 0.
     */
    fun nudge(deltaMs: Long) = seekTo(player.currentPosition + deltaMs)
    fun setVolume(v: Float) { player.volume = v.coerceIn(0f, 1f) }
    fun volume(): Float = player.volume

    private var anyPlayReported = false

    fun release() = player.release()

    companion object {
        /**
         * A server identity for de-duping: streams with the same (provider, name, title,
         * quality) collapse into one. Falls back to the URL when all four are blank.
         */
        fun identityOf(s: Stream): String {
            val key = listOf(s.provider, s.name, s.title, s.quality)
                .joinToString("|") { it.trim().lowercase() }
            // With all four fields blank the key is "|||", which is blank once the separators are
            // removed, so the URL identifies the stream.
            return if (key.replace("|", "").isBlank()) s.url else key
        }

        /**
         * Label per stream, built from the stream fields only (e.g. `Server 3 · 1080p`).
         */
        fun label(s: Stream): String {
            // Name wins over provider, e.g. blank name, provider "X" and blank quality give "X ·
            // auto".
            val who = s.name.takeIf { it.isNotBlank() } ?: s.provider.takeIf { it.isNotBlank() } ?: "Source"
            return "$who · ${s.quality.ifBlank { "auto" }}"
        }
    }

    // ---- quality ----
    val qualities = mutableStateListOf<QualityOption>()
    var selectedQuality by mutableIntStateOf(-1) // -1 = auto
        private set

    // ---- subtitles ----
    val subtitles = mutableStateListOf<SubtitleOption>()
    var subtitlesOn by mutableStateOf(false)
        private set

    /** Pick a rendition by height; negative = auto. */
    @OptIn(UnstableApi::class)
    fun selectQuality(height: Int) {
        selectedQuality = height
        val params = player.trackSelectionParameters.buildUpon()
        if (height < 0) {
            // Auto drops any video override and lifts the height cap and floor.
            params.clearOverridesOfType(C.TRACK_TYPE_VIDEO)
            params.setMaxVideoSize(Int.MAX_VALUE, Int.MAX_VALUE)
            params.setMinVideoSize(0, 0)
        } else {
            // Max and min height are both set to the pick, so only renditions of exactly that
            // height qualify, e.g. 720 for "720p"; width is unconstrained.
            params.setMaxVideoSize(Int.MAX_VALUE, height)
            params.setMinVideoSize(0, height)
        }
        player.trackSelectionParameters = params.build()
    }

    @OptIn(UnstableApi::class)
    fun selectSubtitle(id: String?) {
        val params = player.trackSelectionParameters.buildUpon()
        if (id == null) {
            params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            subtitlesOn = false
        } else {
            // id encodes "groupIndex:trackIndex"
            val (g, t) = id.split(":").map { it.toInt() }
            // A group index from an older track list leaves the selection unchanged.
            val group = tracksSnapshot.groups.getOrNull(g) ?: return
            params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            params.setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, t))
            subtitlesOn = true
        }
        player.trackSelectionParameters = params.build()
    }

    @OptIn(UnstableApi::class)
    private fun rebuildQualityOptions(tracks: Tracks) {
        qualities.clear()
        tracks.groups.forEachIndexed { gi, group ->
            if (group.type != C.TRACK_TYPE_VIDEO) return@forEachIndexed
            for (ti in 0 until group.length) {
                val f = group.getTrackFormat(ti)
                // Tracks without a known height are not offered.
                if (f.height <= 0) continue
                qualities.add(QualityOption("${f.height}p", gi, ti, f.height))
            }
        }
        // Dedupe by height, highest first.
        val unique = qualities.distinctBy { it.height }.sortedByDescending { it.height }
        qualities.clear()
        qualities.addAll(unique)
    }

    @OptIn(UnstableApi::class)
    private fun rebuildSubtitleOptions(tracks: Tracks) {
        subtitles.clear()
        tracks.groups.forEachIndexed { gi, group ->
            if (group.type != C.TRACK_TYPE_TEXT) return@forEachIndexed
            for (ti in 0 until group.length) {
                val f = group.getTrackFormat(ti)
                // A missing language shows as "UND" when the track has no label.
                val lang = f.language ?: "und"
                val name = f.label ?: lang.uppercase()
                subtitles.add(SubtitleOption(name, "$gi:$ti"))
            }
        }
    }

}
