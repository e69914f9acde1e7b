package site.movi47.app

import android.Manifest
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import site.movi47.app.data.AppRelease
import site.movi47.app.notify.AppNotifications
import site.movi47.app.notify.NotifyWorker
import site.movi47.app.ui.Movi47Nav
import site.movi47.app.ui.Movi47Theme
import site.movi47.app.ui.SplashIntro
import site.movi47.app.update.UpdateSheet
import site.movi47.app.update.Updater

/**
 * Single-activity Compose host. On launch it checks for a newer APK;
 * if one exists it surfaces the update sheet, which (on tap) downloads the
 * APK and hands it to the system installer. It also routes notification taps
 * (openTmdbId intent extras) into the matching title, and surfaces the
 * notification-inbox unread badge.
 */
class MainActivity : ComponentActivity() {

    /** A release the updater has found newer than this build (null = none). */
    var pendingUpdate: AppRelease? by mutableStateOf(null)
    /**
     * Tells UpdateSheet the update is forced; written only next to pendingUpdate.
     */
    var updateForced: Boolean by mutableStateOf(false)

    /**
     * Only startUpdate changes the download state; the sheet just reads it.
     */
    var downloading: Boolean by mutableStateOf(false)
        private set
    var progress: Float by mutableStateOf(0f)
        private set

    /** Unread count driving the inbox dot. */
    var unread: Int by mutableStateOf(0)

    // Permission prompt for posting notifications on Android 13+. The result is
    // not needed — notifications simply no-op until the user grants it.
    private val askNotifications = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Dark system bars with light icons.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT)
        )
        // isNavigationBarContrastEnforced exists only from Android Q (API 29).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Let content draw behind the navigation bar instead of a contrast scrim.
            window.isNavigationBarContrastEnforced = false
        }

        super.onCreate(savedInstanceState)

        // Register the channel + ask for permission once we're on the UI.
        AppNotifications.ensureChannel(this)
        // POST_NOTIFICATIONS is a runtime permission only on Android 13 (API 33) and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        NotifyWorker.schedule(this)

        // A notification tap opens MainActivity with the title's id and type as
        // extras; hand them to the nav host.
        val openId: Int? = intent.getIntExtra(EXTRA_OPEN_TMDB_ID, 0).takeIf { it > 0 }
        // A missing type falls back to "movie", so an id-only extra still opens a title.
        val openType: String = intent.getStringExtra(EXTRA_OPEN_TYPE) ?: "movie"
        // A note with a link and no title opens the link outside the app.
        if (savedInstanceState == null) intent.getStringExtra(EXTRA_OPEN_URL)?.let { AppNotifications.openExternal(this, it) }

        // The brand intro covers only a cold start; a rotation or recreate must
        // skip it, so decide once from the saved-state bundle.
        var showIntro by mutableStateOf(savedInstanceState == null)

        setContent {
            Movi47Theme {
                // Surface fills the whole screen behind the nav host.
                Surface(Modifier.fillMaxSize()) {
                    Movi47Nav(
                        openId,
                        openType,
                        unread,
                        { unread = 0 },
                        { done ->
                            // A manual check surfaces the update sheet when one is
                            // found; otherwise it confirms the build is current.
                            lifecycleScope.launch {
                                val u = Updater.check()
                                if (u != null) {
                                    // Set together with the release so the sheet reads the forced
                                    // flag for this same result.
                                    updateForced = u.forced
                                    pendingUpdate = u.release
                                    done("Version ${u.release.versionName} is available.")
                                } else {
                                    done("You're on the latest version.")
                                }
                            }
                        }
                    )
                }

                // Brand intro played over the live content on a cold start;
                // hides itself when done. Drawn last so it paints over the nav host.
                if (showIntro) {
                    SplashIntro(onDone = { showIntro = false })
                }

                // Update sheet — only when a newer APK was found.
                pendingUpdate?.let { release ->
                    UpdateSheet(
                        release = release,
                        forced = updateForced,
                        downloading = downloading,
                        progress = progress,
                        needsUnknownSources = Updater.needsUnknownSourcesHint(this),
                        onUpdate = { startUpdate(release) },
                        onLater = { pendingUpdate = null },
                        onDismiss = { if (!downloading) pendingUpdate = null }
                    )
                }
            }
        }

        // Check once the UI is up (but never block rendering on the network).
        checkForUpdate()

        // Background sync runs on open AND on a timer (NotifyWorker). Run one
        // now so the first view is current and the inbox badge is up to date.
        syncNotifications()
    }

    private fun checkForUpdate() {
        lifecycleScope.launch {
            // A null result returns early and leaves any update already shown untouched.
            val u = Updater.check() ?: return@launch
            updateForced = u.forced
            pendingUpdate = u.release
        }
    }

    fun startUpdate(release: AppRelease) {
        // A second tap is ignored while a download runs. lifecycleScope runs on the main thread
        // immediately, so the flag below is already true before this call returns.
        if (downloading) return
        lifecycleScope.launch {
            downloading = true
            progress = 0f
            val file = Updater.download(this@MainActivity, release) { progress = it }
            // Cleared before the null check so both outcomes end the download state; the sheet's
            // dismiss only works again once this is false.
            downloading = false
            if (file == null) {
                // Download failed — reset so the user can retry; keep the sheet up.
                progress = 0f
                // pendingUpdate stays set, so the sheet remains and onUpdate can start a new
                // attempt.
                return@launch
            }
            // Only reached with a downloaded file. pendingUpdate is left set, so the sheet stays
            // up while the system installer takes over.
            Updater.install(this@MainActivity, file)
        }
    }

    /**
     * Background sync on app open: announce anything the scheduled NotifyWorker
     * hasn't already, then refresh the inbox badge.
     */
    private fun syncNotifications() {
        lifecycleScope.launch {
            // The sync runs off the main thread; the badge is updated back on the main thread.
            val inbox = withContext(Dispatchers.IO) {
                AppNotifications.syncAndNotify(this@MainActivity, true)
            }
            // Overwrites any earlier count. The nav host's clear callback resets it to 0.
            unread = AppNotifications.unreadCount(this@MainActivity, inbox)
        }
    }

    companion object {
        const val EXTRA_FROM_NOTIFICATION = "fromNotification"
        const val EXTRA_OPEN_TMDB_ID = "openTmdbId"
        const val EXTRA_OPEN_TYPE = "openType"
        const val EXTRA_OPEN_URL = "openUrl"
    }
}
