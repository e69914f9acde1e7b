package site.movi47.app.notify

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Periodic background poll (every ~30 min, only on a network). Posts a system
 * notification for any new "push" item from the feed. Silently no-ops if
 * offline or if the user hasn't granted notification permission.
 */
class NotifyWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    /**
     * Any exception asks WorkManager to retry with backoff, not to drop the run.
     */
    override fun doWork(): Result = try {
        AppNotifications.syncAndNotify(applicationContext, true)
        Result.success()
    } catch (e: Exception) {
        Result.retry()
    }

    companion object {
        private const val WORK_NAME = "movi47-notify-poll"

        fun schedule(context: Context) {
            runCatching {
                // 30 minutes is above the WorkManager minimum of 15, and the run waits until a
                // network is connected.
                val req = PeriodicWorkRequest.Builder(NotifyWorker::class.java, 30, TimeUnit.MINUTES)
                    .setConstraints(
                        Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                    )
                    .build()
                // KEEP leaves an already-scheduled poll in place, so calling schedule on every
                // launch does not reset its timing.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, req
                )
            }
        }
    }
}
