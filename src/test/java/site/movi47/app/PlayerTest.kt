package site.movi47.app

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import site.movi47.app.data.Net
import site.movi47.app.player.PlayerActivity
import site.movi47.app.player.PlayerController

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    val server = StubServer()
    val compose = createEmptyComposeRule()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(WorkManagerRule()).around(server).around(compose)

    private fun launch(id: Int) = Robolectric.buildActivity(PlayerActivity::class.java,
        Intent(ApplicationProvider.getApplicationContext(), PlayerActivity::class.java)
            .putExtra("id", id).putExtra("type", "movie").putExtra("title", "Midnight Courier")).setup()

    private fun controllerOf(activity: PlayerActivity) = PlayerActivity::class.java.getDeclaredField("controller")
        .apply { isAccessible = true }.get(activity) as PlayerController

    /** Runs the main looper (ExoPlayer's application looper) in [stepMs] steps until [done], for at most 20 s. */
    private fun until(what: String, stepMs: Long = 50, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            Thread.sleep(10)
        }
    }

    @Test fun failsOverToTheSecondServerAndResumesWhereItLeft() {
        // stubs/data.json "brokenFirst": the first server of Midnight Courier answers 404.
        val id = 812302
        val activity = launch(id)
        val controller = controllerOf(activity.get())

        until("playback on a working server") { controller.duration > 0 }
        assertEquals(1, controller.index)
        until("the play start") { server.getJson("api/analytics/counts").contains("\"play_start\":1") }

        controller.seekTo(7_000)
        activity.pause().stop().destroy()
        until("the saved progress") { Net.api.resumeMs(id, "movie") == 7_000L }
    }

    @Test @Config(qualifiers = "w740dp-h360dp-land")
    fun anOpenMenuTakesTheTapOverTheCentreControls() {
        val activity = launch(812301)
        val controller = controllerOf(activity.get())
        until("all four servers") { controller.streams.size == 4 }
        compose.onNodeWithText("Server 1").performClick()
        // The third option's upper part lies over the Play button in the middle of the screen.
        compose.onNodeWithText("Server 3 · 480p").performTouchInput { click(topCenter + Offset(0f, 4f)) }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Server 3").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("3/4", substring = true).assertExists()
        activity.pause().stop().destroy()
    }

    @Test fun aPapaSourceTappedBeforeAnyPassPlays() {
        // No such title: both passes come back empty; the PAPA pick then brings a working stream.
        val activity = launch(1)
        val controller = controllerOf(activity.get())
        controller.papaResolved(Net.api.streams("movie", 812301).streams.last())
        until("playback of the PAPA source") { controller.duration > 0 }
        activity.pause().stop().destroy()
    }

    @Test fun closesWhenNeitherPassNorPapaFindsASource() {
        // No such title: both passes come back empty, and the PAPA WebView captures nothing until its 60 s timeout.
        val activity = launch(1)
        until("the player to close", stepMs = 1_000) { activity.get().isFinishing }
        // Destroyed as the system would, so its player is released before the next test.
        activity.pause().stop().destroy()
    }
}
