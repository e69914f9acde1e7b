/*
 * Opens the Shorts tab, switches the feed language to Hindi and checks that the English feed is
 * replaced. It then opens a series reel and swipes through its episodes until the app fetches a
 * further range. That fetch is detected from StubServer's log of requests rather than from the
 * screen.
 */
package site.movi47.app

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShortsTest {
    val server = StubServer()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(WorkManagerRule()).around(server).around(rule)

    @Test fun languageSwitchesFeedAndReelLoadsNextRange() {
        // The navigation item appears only after the splash, so it is awaited before the click.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Shorts").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Shorts").performClick()
        rule.waitForText("The Billionaire Next Door")
        rule.onNodeWithText("Hindi").performClick()
        rule.waitForText("Dil Ka Vaada")
        rule.onNodeWithText("The Billionaire Next Door").assertDoesNotExist()
        rule.onNodeWithText("Dil Ka Vaada").performClick()
        rule.waitForText("Episode 1 / 22")
        // The first episodes request is made when the reel opens, so a second logged request means
        // the next range was asked for.
        val nextRange = { server.logLines().count { it.startsWith("GET /api/shorts/episodes") } >= 2 }
        // At most 12 swipes, and none once the request is seen. The final wait covers a request
        // still in flight after the last swipe.
        repeat(12) { if (!nextRange()) rule.onNode(hasScrollAction()).performTouchInput { swipeUp() } }
        rule.waitUntil(10_000, nextRange)
    }
}
