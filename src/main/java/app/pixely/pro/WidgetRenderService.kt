package app.pixely.pro

import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build

/**
 * Runs widget render rounds, one [WidgetRenderRunner] at a time. Started in the foreground, with
 * the date notification as its notification; where that is refused, the same class runs as a job.
 */
class WidgetRenderService : JobService() {
    private var runner: WidgetRenderRunner? = null
    private var foreground = false
    private val jobs = mutableListOf<JobParameters>()

    /**
     * Each start calls startForeground before rendering, which a start through
     * startForegroundService requires.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = DateRolloverReceiver.buildDateNotification(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q the foreground type must be given; it is declared as data sync.
            startForeground(DateRolloverReceiver.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(DateRolloverReceiver.NOTIFICATION_ID, notification)
        }
        foreground = true
        render()
        // A round killed with the process is not restarted; followUp and later broadcasts pick up
        // what is left.
        return START_NOT_STICKY
    }

    override fun onStartJob(params: JobParameters): Boolean {
        jobs += params
        render()
        // true: the job keeps running until finishRound calls jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        jobs -= params
        // false: a stopped job is not rescheduled.
        return false
    }

    /** A request while a round runs joins that round; followUp picks up what it left pending. */
    private fun render() {
        // Only one runner at a time; a start or job arriving meanwhile is finished with the
        // running round.
        if (runner?.isRunning == true) return
        runner = WidgetRenderRunner(applicationContext).also { it.start { finishRound() } }
    }

    private fun finishRound() {
        if (foreground) {
            foreground = false
            // The date notification stays posted once the round ends.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(Service.STOP_FOREGROUND_DETACH)
            else @Suppress("DEPRECATION") stopForeground(false)
            // Stops the service but leaves the notification posted because it was detached.
            stopSelf()
        }
        // Every job that joined this round finishes with it, none rescheduled.
        jobs.forEach { jobFinished(it, false) }
        jobs.clear()
        // Runs after the service stops, so renders queued during the round get a round of their
        // own.
        WidgetRenderRunner.followUp(applicationContext)
    }

    companion object {
        const val JOB_ID = 777002

        fun start(context: Context): RenderStart {
            val intent = Intent(context, WidgetRenderService::class.java)
            try {
                // A null result means no service was found, and the job is tried instead.
                val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
                else context.startService(intent)
                if (started != null) return RenderStart.FOREGROUND
            } catch (_: Exception) {
                // Refused, e.g. a foreground start from the background on Android 12 and later.
            }
            return try {
                val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                val job = JobInfo.Builder(JOB_ID, ComponentName(context, WidgetRenderService::class.java))
                    .setOverrideDeadline(0)
                    .build()
                if (scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS) RenderStart.JOB else RenderStart.NONE
            } catch (_: Exception) {
                RenderStart.NONE
            }
        }
    }
}
