/*
 * Checks the Keep watching screen end to end. Two progress records are written to the server
 * through Net.api before the screen loads. The test checks that the in-progress and finished tabs
 * split them, and removes the finished one, confirming it on the server's history. It then records
 * new progress while the activity is stopped and expects it to show after resume.
 */
package site.movi47.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import site.movi47.app.data.Net

@RunWith(RobolectricTestRunner::class)
class KeepWatchingTest {
    val server = StubServer()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(WorkManagerRule()).around(server).around(rule)

    @Test fun tabsSplitByCompletionRemoveReachesServerAndResumeReloads() {
        // 600 of 6000 lands in the in-progress tab, while 1200 of 1200 counts as finished, as the
        // tab checks below show.
        Net.api.recordProgress(101, "movie", null, null, 600, 6000, "Half Film", "", "")
        Net.api.recordProgress(202, "tv", 1, 3, 1200, 1200, "Done Show", "", "")
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Keep watching").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Keep watching").performClick()
        rule.waitForText("Half Film")
        rule.onNodeWithText("Done Show").assertDoesNotExist()
        rule.onAllNodesWithText("1").assertCountEquals(2) // one in progress, one finished
        // More than one node reads "Finished", so the clickable one (the tab) is picked.
        rule.onAllNodesWithText("Finished").filter(hasClickAction()).onFirst().performClick()
        rule.waitForText("Done Show")
        rule.onNodeWithText("Half Film").assertDoesNotExist()
        rule.onNodeWithContentDescription("Remove").performClick()
        rule.waitForText("Nothing finished yet")
        // Polled until the server's history holds only the in-progress title, proving the removal
        // reached the backend.
        rule.waitUntil(10_000) { Net.api.history().items.map { it.title } == listOf("Half Film") }
        // Progress saved while the screen was away (as by the player) shows once it resumes.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        Net.api.recordProgress(303, "movie", null, null, 5400, 5400, "Fresh Film", "", "")
        // Returning to RESUMED must reload progress for the new title to appear.
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForText("Fresh Film")
    }
}
