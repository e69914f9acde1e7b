/*
 * Checks the update flow. UpdateTest accepts the sheet shown at start, then checks the installer
 * intent and the downloaded file behind its content URI. It then dismisses the sheet, checks again
 * from the App screen and opens a social link. NoUpdateTest starts the server with
 * RELEASE_VERSION_CODE 1, so no sheet appears and a manual check reports the build as current.
 */
package site.movi47.app

import android.content.Intent
import android.net.Uri
import java.io.File
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The stand-in serves version 1.1 (versionCode 2) to this build (versionCode 1). */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    val server = StubServer()
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The server starts before createAndroidComposeRule launches MainActivity, so the update check
     * at start reaches it.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(WorkManagerRule()).around(server).around(rule)

    /** The next ACTION_VIEW the activity started, past the notification-permission request started at launch. */
    private fun startedView(): Intent {
        // It is assigned inside the wait lambda, and waitUntil returns only after a VIEW intent
        // was found, so view is set by the return.
        lateinit var view: Intent
        rule.waitUntil(15_000) {
            // generateSequence stops at the first null, draining the started-intent queue. Intents
            // that are not ACTION_VIEW, such as the permission request, are consumed and dropped.
            generateSequence { shadowOf(rule.activity).nextStartedActivity }
                .firstOrNull { it.action == Intent.ACTION_VIEW }?.also { view = it } != null
        }
        return view
    }

    @Test
    fun theSheetAtStartDownloadsTheApkAndOpensTheInstaller() {
        rule.waitForText("Movi47 1.1")
        rule.onNodeWithText("Update").performClick()
        val intent = startedView()
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The read grant flag must be set for the installer to open the content URI.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = intent.data!!
        // Scheme, authority and first path segment are rebuilt into one string, so the file name
        // in the last segment is left out of the comparison.
        assertEquals("content://site.movi47.app.fileprovider/updates/", "${uri.scheme}://${uri.authority}/${uri.pathSegments[0]}/")
        // The provider's "updates" path is filesDir/updates/, where the served 64 KiB APK was written.
        assertEquals(64 * 1024L, File(rule.activity.filesDir, "updates/${uri.lastPathSegment}").length())
    }

    @Test
    fun laterClosesTheSheetAndTheAppScreenChecksAndOpensSocials() {
        rule.waitForText("Later")
        rule.onNodeWithText("Later").performClick()
        // Tapping Later clears the pending update, which is polled since the change may land after
        // the click.
        rule.waitUntil(5_000) { rule.activity.pendingUpdate == null }
        rule.onNodeWithContentDescription("App").performClick()
        rule.waitForText("Version 1.0")
        rule.onNodeWithText("Check for updates").performClick()
        rule.waitForText("Version 1.1 is available.")
        // The manual check sets the pending update again.
        assertNotNull(rule.activity.pendingUpdate)
        rule.waitForText("Telegram")
        rule.onNodeWithText("Telegram").performClick()
        // The Telegram tap starts an ACTION_VIEW intent with this URI.
        assertEquals(Uri.parse("https://t.me/movi47"), startedView().data)
    }
}

/** With no newer release on the stand-in, no sheet appears and the App screen's check says so. */
@RunWith(RobolectricTestRunner::class)
class NoUpdateTest {
    /**
     * The map is added to the node process environment. A release code of 1 equals this build's,
     * so nothing newer is offered.
     */
    val server = StubServer(mapOf("RELEASE_VERSION_CODE" to "1"))
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(WorkManagerRule()).around(server).around(rule)

    @Test
    fun theCheckSaysTheBuildIsCurrent() {
        rule.onNodeWithContentDescription("App").performClick()
        rule.onNodeWithText("Check for updates").performClick()
        rule.waitForText("You're on the latest version.")
        // A check that finds no newer release leaves pendingUpdate null.
        assertNull(rule.activity.pendingUpdate)
    }
}
