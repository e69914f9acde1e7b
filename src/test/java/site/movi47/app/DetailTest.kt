/*
 * Drives the title detail screen by launching MainActivity with id and type extras against
 * StubServer's backend. The tests cover a movie's chips and Play button, switching a series'
 * season, adding a title to My list, and an unknown id. Each test opens its own ActivityScenario
 * and closes it through use. The empty compose rule then attaches to whatever activity that
 * scenario starts.
 */
package site.movi47.app

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import site.movi47.app.data.Net
import site.movi47.app.player.PlayerActivity

@RunWith(RobolectricTestRunner::class)
class DetailTest {
    val server = StubServer()
    val rule = createEmptyComposeRule()

    /**
     * Only the chain is registered as a rule. Outer rules start first and finish last, so
     * WorkManagerRule and the server are up before the compose rule and before any launch inside a
     * test.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(WorkManagerRule()).around(server).around(rule)

    /**
     * The returned scenario must be closed by the caller, which each test does with use.
     */
    private fun open(id: Int, type: String) = launchMain(id, type)

    /**
     * Lazy lists only compose items near the viewport, so a node further down has to be scrolled
     * into composition before onNodeWithText can find it.
     */
    private fun scrollTo(text: String) = rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(text))

    // The splash must be gone before a tap reaches the page.
    private fun tap(text: String) {
        // Waits up to 10 s for the splash tagline to leave the tree.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Your cinema, everywhere")).fetchSemanticsNodes().isEmpty() }
        scrollTo(text)
        rule.onNodeWithText(text).performClick()
    }

    @Test
    fun movieShowsTitleAndChipsAndPlayStartsThePlayer() {
        open(812301, "movie").use { s ->
            rule.waitForText("THE GLASS HARBOR")
            listOf("91% match", "2023", "118 min", "4K UHD").forEach { rule.onNodeWithText(it).assertExists() }
            tap("Play film")
            s.onActivity { a ->
                val i = shadowOf(a).nextStartedActivity
                assertEquals(PlayerActivity::class.java.name, i.component?.className)
                // The defaults here are 0, so -1 for season and episode shows the movie intent
                // carried those extras explicitly.
                assertEquals(listOf(812301, "movie", -1, -1), listOf(i.getIntExtra("id", 0), i.getStringExtra("type"), i.getIntExtra("season", 0), i.getIntExtra("episode", 0)))
            }
        }
    }

    @Test
    fun seriesShowsSeasonTwoAfterPickingIt() {
        open(774401, "tv").use {
            rule.waitForText("HARBOR LIGHTS")
            // Finding "Low Tide" first proves the first season's list was shown before the switch.
            scrollTo("Low Tide")
            tap("Season 2")
            rule.waitForText("New Moorings")
            rule.onNodeWithText("Low Tide").assertDoesNotExist()
        }
    }

    @Test
    fun myListAddsTheTitleOnTheServer() {
        open(812301, "movie").use {
            rule.waitForText("THE GLASS HARBOR")
            tap("My list")
            rule.waitForText("In my list")
            // Polls the server's watchlist through Net.api, so the assertion holds only once the
            // add has reached the backend.
            rule.waitUntil(5_000) { Net.api.watchlist().any { it.idInt == 812301 && it.mediaType == "movie" } }
        }
    }

    @Test
    fun unknownIdShowsNotFound() {
        // Id 999 has no entry on the server.
        open(999, "movie").use { rule.waitForText("Not found") }
    }
}
