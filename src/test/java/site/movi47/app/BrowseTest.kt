/*
 * Drives the main activity through Home, Movies, Series, Discover, My list and Channels against
 * StubServer, mostly by tapping labels and waiting for expected titles. Some tests change server
 * state directly through Net.api (progress, list entries) and then check that the screens reflect
 * it. Others read the server's log to count requests. Every test starts only after homeIsUp has
 * seen Home's content and the launch text has gone.
 */
package site.movi47.app

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import site.movi47.app.data.CatalogTitle
import site.movi47.app.data.Net

/** Home, Movies / Series, Discover, My list and Channels against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    /**
     * Wrapped into the chain below rather than registered as a rule on its own.
     */
    val server = StubServer()
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * WorkManagerRule, then the server, then the activity, so the app's base URL is set before
     * launch.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(WorkManagerRule()).around(server).around(rule)

    /**
     * The 20 s wait outlasts the launch screen, whose text would otherwise clash with taps.
     */
    @Before
    fun homeIsUp() {
        rule.waitForText("Trending now")
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Your cinema, everywhere").fetchSemanticsNodes().isEmpty() }
    }

    /** Taps [label] (a text, else a content description), as a user reaches a tab or a top-bar entry. */
    private fun go(label: String) {
        // Tabs are found by text; top-bar icons only by content description, hence the fallback.
        if (rule.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty()) rule.onNodeWithText(label).performClick()
        else rule.onNodeWithContentDescription(label).performClick()
        rule.waitForIdle()
    }

    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    /**
     * Substring match on the overview; a count of one means no rail card repeats it.
     */
    @Test
    fun homeShowsTheHeroAndTheRails() {
        // The overview is shown by the hero card only.
        assertEquals(1, rule.onAllNodesWithText("A night-shift bike messenger", substring = true).fetchSemanticsNodes().size)
    }

    @Test
    fun removingAContinueEntryDropsItHereAndOnTheServer() {
        // Seeds a watch entry on the server directly, so the app must pick it up from its feed.
        Net.api.recordProgress(774404, "tv", 1, 2, 600, 2400, "Hollow Pines", "", "")
        // Home refreshes the rail when it resumes.
        go("Movies")
        go("Home")
        rule.waitForText("Continue watching")
        rule.waitForText("S1 · E2")
        // The rail sits below the fold on this small screen: bring it into view first.
        rule.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("Continue watching"))).performScrollToIndex(1)
        rule.onNodeWithContentDescription("Remove").performClick()
        // The rail disappears once its only entry is removed, and the server feed must empty too.
        rule.waitUntil(5_000) { count("Continue watching") == 0 }
        rule.waitUntil(5_000) { Net.api.progressFeed().items.isEmpty() }
    }

    @Test
    fun moviesTabPagesOnScrollAndSeriesTabShowsSeries() {
        go("Movies")
        rule.waitForText("BROWSE")
        rule.waitForText("Midnight Courier")
        assertEquals(0, count("Harbor Lights"))
        // Page 2 (6 titles a page) is asked for only once the end is scrolled into view.
        rule.waitForIdle()
        // Exactly one category request before scrolling proves the second page is not prefetched.
        assertEquals(1, server.logLines().count { it.startsWith("GET /api/category ") })
        // Index 7 lies past the first page of six, which pulls page two.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(7)
        rule.waitForText("The Cartographer's Daughter")

        go("Series")
        rule.waitForText("TV Series")
        rule.waitForText("Harbor Lights")
        assertEquals(0, count("Midnight Courier"))
    }

    @Test
    fun searchListsMatchesOrSaysNoneAndACategoryShowsItsTitles() {
        go("Discover")
        // The search field is found as the node that accepts text input.
        rule.waitUntil(5_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction()).performTextInput("harbor")
        rule.waitForText("The Glass Harbor")
        rule.waitForText("Harbor Lights")
        rule.onNode(hasSetTextAction()).performTextReplacement("zzzz")
        rule.waitUntil(5_000) { rule.onAllNodesWithText("No titles match", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Clearing the query brings back the category list for the next step.
        rule.onNode(hasSetTextAction()).performTextReplacement("")
        // Horror may be off-screen, so the list is scrolled until it is shown.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Horror"))
        rule.onNodeWithText("Horror").performClick()
        rule.waitForText("CATEGORY")
        listOf("The Quiet Tenant", "Under the Floorboards", "Hollow Pines").forEach { rule.waitForText(it) }
        // A movie outside the category must not appear.
        assertEquals(0, count("Midnight Courier"))
    }

    @Test
    fun myListShowsSavedTitlesAndOpensOne() {
        go("Account")
        rule.onNodeWithText("My list").performClick()
        // The empty list is checked before anything is added.
        rule.waitForText("Your list is empty")
        rule.onNodeWithContentDescription("Back").performClick()
        // Titles are added through the API while the account screen is showing.
        Net.api.addToList(CatalogTitle(812305, "movie", "The Quiet Tenant", ""))
        Net.api.addToList(CatalogTitle(774402, "tv", "Station Nine", ""))
        rule.waitForText("My list")
        rule.onNodeWithText("My list").performClick()
        rule.waitForText("The Quiet Tenant")
        rule.onNodeWithText("Station Nine").performClick()
        // The detail screen shows the title in capitals.
        rule.waitForText("STATION NINE")
    }

    @Test
    fun pickingAChannelShowsItsTitles() {
        go("Channels")
        rule.waitForText("The Glass Harbor")
        // Picking a channel replaces the first channel's titles.
        rule.onNodeWithText("Bluebird").performClick()
        rule.waitForText("Midnight Courier")
        assertEquals(0, count("The Glass Harbor"))
        // Switching to Series within the channel shows its series and drops its movies.
        rule.onNodeWithText("Series").performClick()
        rule.waitForText("Hollow Pines")
        assertEquals(0, count("Midnight Courier"))
    }
}
