/*
 * Holds helpers shared by the test suite and two test classes. waitForText polls for text.
 * launchMain starts MainActivity the way a notification tap does. MainActivityTest checks a cold
 * start. It covers the home content, the navigation labels, the enqueued poll work, the
 * notification channel and the permission request. It also prints every visible text and saves a
 * PNG of the screen. DeepLinkTest checks that launch extras route to a title's detail or hand a
 * URL to another app.
 */
package site.movi47.app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Succeeds once at least one node with exactly this text exists in the merged tree. Otherwise
 * waitUntil throws after timeoutMs, 30 s by default.
 */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 30_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Launches MainActivity as a notification tap does: with a title id and, when given, its type. */
fun launchMain(id: Int, type: String?): ActivityScenario<MainActivity> = ActivityScenario.launch(
    Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        .putExtra(MainActivity.EXTRA_OPEN_TMDB_ID, id)
        .apply { if (type != null) putExtra(MainActivity.EXTRA_OPEN_TYPE, type) },
)

/** The start: what a user sees after a cold launch. Also the README's start command (screen text + PNG). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class MainActivityTest {
    val server = StubServer()
    val rule = createAndroidComposeRule<MainActivity>()

    // Outer rules start first, so WorkManager is set up and the server URL set before
    // createAndroidComposeRule launches MainActivity.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(WorkManagerRule()).around(server).around(rule)

    @Test
    fun startShowsHomeAfterTheSplash() {
        // Home content only appears after the backend answers, hence the long default wait.
        rule.waitForText("Midnight Courier")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Your cinema, everywhere").fetchSemanticsNodes().isEmpty() }
        // let(::assertTrue) fails on the first navigation label with no matching node.
        listOf("Home", "Discover", "Movies", "Series", "Account").forEach { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty().let(::assertTrue) }
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // get() blocks on the future, and single() below fails unless exactly one work item has
        // this unique name.
        val work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("movi47-notify-poll").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        assertNotNull(ctx.getSystemService(NotificationManager::class.java).getNotificationChannel("movi47_updates"))
        // The shadow keeps the last permission request, which MainActivity makes at launch.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(rule.activity).lastRequestedPermission.requestedPermissions)

        // The unmerged tree lists each text node separately. Each Text value is a list, so flatMap
        // joins them in tree order.
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawing must run on the UI thread; NATIVE graphics mode is what makes the drawn pixels
        // real.
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        // The path is relative to the working directory, and mkdirs creates target/screenshots
        // when missing.
        val png = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
        // PNG is lossless, so the quality value of 100 is ignored.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("First screen: " + texts.joinToString(" | ") + "\nScreenshot: " + png.absolutePath)
    }
}

/** A notification tap: MainActivity's extras open the title's detail. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    val server = StubServer()
    val rule = createEmptyComposeRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(WorkManagerRule()).around(server).around(rule)

    @Test
    fun extrasOpenTheTitle() {
        // Id 774401 with type "tv" must open the series detail, titled HARBOR LIGHTS.
        launchMain(774401, "tv").use { rule.waitForText("HARBOR LIGHTS") }
    }

    @Test
    fun aLinkOpensOutsideTheApp() {
        val url = "https://movi47.site/app"
        ActivityScenario.launch<MainActivity>(
            Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_URL, url),
        ).use {
            // The URL extra should make the app start an ACTION_VIEW intent rather than open a
            // screen of its own.
            val started = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
            // Action and data are compared as one pair, so a failure shows both.
            assertEquals(Intent.ACTION_VIEW to url, started.action to started.dataString)
        }
    }

    @Test
    fun idOnlyOpensAMovie() {
        // With no type extra, id 812302 opens as a movie.
        launchMain(812302, null).use { rule.waitForText("MIDNIGHT COURIER") }
    }
}
