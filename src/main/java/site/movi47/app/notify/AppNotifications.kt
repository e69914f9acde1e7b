package site.movi47.app.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import site.movi47.app.MainActivity
import site.movi47.app.R
import site.movi47.app.data.AppNotification
import site.movi47.app.data.Net

/**
 * In-app + system notifications backed by the server's notification feed.
 *
 *  - State ("seen" / "read") lives in SharedPreferences so it works while fully offline.
 *  - [syncAndNotify] pulls the feed, finds items we haven't seen, posts an Android
 *    notification for the ones marked `push: true`, then marks them all seen.
 *    Also called by [NotifyWorker] in the background.
 */
object AppNotifications {

    private const val PREFS = "movi47_notify"
    private const val KEY_SEEN = "seenIds"
    private const val KEY_READ = "readIds"
    private const val CHANNEL_ID = "movi47_updates"
    /**
     * Applies to both the seen and the read sets.
     */
    private const val MAX_SEEN = 200 // cap, so it can't grow without bound

    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Channel creation runs on every post; an existing channel keeps its settings, and any
        // failure is swallowed.
        runCatching {
            val nm = context.getSystemService(NotificationManager::class.java)
            val ch = NotificationChannel(CHANNEL_ID, "Movi47 updates", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "New titles, new servers and app updates"
            }
            nm.createNotificationChannel(ch)
        }
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * The set returned by getStringSet must not be modified, so it is copied before callers add to
     * it.
     */
    private fun idSet(context: Context, key: String): MutableSet<String> =
        prefs(context).getStringSet(key, emptySet())?.toMutableSet() ?: mutableSetOf()

    private fun saveIdSet(context: Context, key: String, ids: Set<String>) {
        // Sets over MAX_SEEN are cut to MAX_SEEN entries, so an id dropped here can count as
        // unseen or unread again later.
        val keep = if (ids.size > MAX_SEEN) ids.toList().takeLast(MAX_SEEN).toSet() else ids
        prefs(context).edit().putStringSet(key, keep).apply()
    }

    /** Fetch the live feed. Returns empty on any error/offline. */
    fun fetch(): List<AppNotification> = runCatching { Net.api.appNotifications() }.getOrElse {
        Log.d("Movi47Notify", "fetch failed: ${it.message}")
        emptyList()
    }

    /**
     * Fetch, post system notifications for unseen `push` items, mark everything seen
     * (but NOT read), return the full list for display.
     *
     * @param postToTray  set false to only record items as seen without posting.
     *                    The first run (empty seen set) never posts either: the whole
     *                    backlog already on the server gets marked seen so it is never
     *                    re-popped later; any item that arrives after that surfaces normally.
     */
    fun syncAndNotify(context: Context, postToTray: Boolean = true): List<AppNotification> {
        val items = fetch()
        // An empty or failed fetch leaves the seen set untouched, so the first real feed still
        // counts as the first run.
        if (items.isEmpty()) return emptyList()
        val seen = idSet(context, KEY_SEEN)
        val firstRun = seen.isEmpty()
        // anything from the server we haven't recorded yet is "new"
        val newItems = items.filter { it.id.isNotBlank() && it.id !in seen }
        // The first run with postToTray true still posts nothing; it only records the backlog as
        // seen.
        if (postToTray && !firstRun) {
            for (n in newItems.filter { it.push }.reversed()) post(context, n)
        }
        // Every item is marked seen, push or not, whether or not it was posted.
        seen += items.mapNotNull { it.id.takeIf(String::isNotBlank) }
        saveIdSet(context, KEY_SEEN, seen)
        return items
    }

    /** Unread count = items in the feed that haven't been marked read yet. */
    fun unreadCount(context: Context, items: List<AppNotification>): Int {
        val read = idSet(context, KEY_READ)
        // Items with a blank id can never be marked read, so they are never counted.
        return items.count { it.id.isNotBlank() && it.id !in read }
    }

    /** Mark every item in the given feed as read. */
    fun markAllRead(context: Context, items: List<AppNotification>) {
        val read = idSet(context, KEY_READ)
        read += items.mapNotNull { it.id.takeIf(String::isNotBlank) }
        saveIdSet(context, KEY_READ, read)
    }

    private fun post(context: Context, n: AppNotification) {
        runCatching {
            val nm = NotificationManagerCompat.from(context)
            // A non-local return from post skips the notification when it is blocked, without
            // logging.
            if (!nm.areNotificationsEnabled()) return // user/OS hasn't allowed notifications
            ensureChannel(context)
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                // A TMDB id takes precedence over a link; with neither, MainActivity opens with no
                // target.
                when {
                    n.tmdbIdInt > 0 -> {
                        putExtra("openTmdbId", n.tmdbIdInt)
                        putExtra("openType", if (n.isTv) "tv" else "movie")
                    }
                    !n.linkUrl.isNullOrBlank() -> putExtra("openUrl", n.linkUrl)
                }
                // Marks that MainActivity was opened from a notification.
                putExtra("fromNotification", true)
            }
            // The id hash is used as both request code and notification id. A repeated id replaces
            // the earlier notification and its intent, while different ids keep separate extras
            // under FLAG_UPDATE_CURRENT. FLAG_IMMUTABLE is required from Android 12.
            val pi = PendingIntent.getActivity(
                context, n.id.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val b = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(n.title)
                .setContentText(n.body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(n.body))
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            nm.notify(n.id.hashCode(), b.build())
        }.onFailure { Log.d("Movi47Notify", "post failed: ${it.message}") }
    }

    /** Open a link in an external app via ACTION_VIEW. */
    fun openExternal(context: Context, url: String) {
        // Fails silently when no app can handle the URL.
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
