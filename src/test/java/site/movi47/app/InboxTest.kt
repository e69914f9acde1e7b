/*
 * InboxTest opens the inbox from MainActivity, checks that the unread count is cleared on the
 * activity and in AppNotifications' stored state, then follows an item's button into its title.
 * NotifyWorkerTest runs NotifyWorker directly with a preset set of seen ids. It checks that
 * exactly one notification is posted and that its intent carries the newest item's title and type.
 * Both read the feed from StubServer.
 */
package site.movi47.app

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestWorkerBuilder
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import site.movi47.app.notify.AppNotifications
import site.movi47.app.notify.NotifyWorker

@RunWith(RobolectricTestRunner::class)
class InboxTest {
    val server = StubServer()
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * WorkManagerRule is outermost, then the server, then the activity launch, so the backend URL
     * is set before MainActivity starts.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(WorkManagerRule()).around(server).around(rule)

    @Test
    fun inboxListsTheFeedClearsTheDotAndOpensATitle() {
        // The first sync records the feed as seen but not read: all five count as unread.
        rule.waitUntil(15_000) { rule.activity.unread == 5 }
        rule.onNodeWithContentDescription("Inbox").performClick()
        rule.waitForText("New season: Harbor Lights")
        // Checked without waiting, so the activity's count must drop as soon as the inbox is
        // shown.
        assertEquals(0, rule.activity.unread)
        // The stored read state is written later than the on-screen count, so it is polled instead
        // of asserted at once.
        rule.waitUntil(5_000) { AppNotifications.unreadCount(rule.activity, AppNotifications.fetch()) == 0 }
        rule.onNodeWithText("Watch now").performClick()
        rule.waitForText("HARBOR LIGHTS")
    }
}

@RunWith(RobolectricTestRunner::class)
class NotifyWorkerTest {
    /**
     * Only the server is needed, since the worker is built by TestWorkerBuilder and doWork() is
     * called on the test thread.
     */
    @get:Rule
    val server = StubServer()

    @Test
    fun aNewPushItemAfterTheBacklogPostsOneNotification() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // A backlog already seen, all but the newest push item.
        ctx.getSharedPreferences("movi47_notify", Context.MODE_PRIVATE).edit()
            .putStringSet("seenIds", setOf("n-1001", "n-1002", "n-1003", "n-1004")).commit()
        // commit() above writes synchronously, so the worker reads these four ids as already seen.
        val worker = TestWorkerBuilder<NotifyWorker>(ctx, Executors.newSingleThreadExecutor()).build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())

        // Robolectric's shadow keeps every notification posted through the manager.
        val posted = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, posted.size)
        // savedIntent is the intent wrapped by the PendingIntent, which lets its extras be read.
        val intent = shadowOf(posted[0].contentIntent).savedIntent
        assertEquals(774401, intent.getIntExtra(MainActivity.EXTRA_OPEN_TMDB_ID, 0))
        assertEquals("tv", intent.getStringExtra(MainActivity.EXTRA_OPEN_TYPE))
    }
}
