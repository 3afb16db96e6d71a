/*
 * Runs render rounds with a program registered under the homeWidgetRenderMain entrypoint, which
 * plays the Dart side by taking pending renders and calling finished on the render channel. The
 * tests cover a foreground round that takes the queue and stops itself while keeping the date
 * notification, and the fallback from a refused foreground start to a job and then to none. They
 * also cover one round for overlapping starts with a 60-second timeout, and followUp's limit on
 * chained rounds.
 */
package app.pixely.pro

import android.app.Application
import android.app.job.JobScheduler
import android.content.Context
import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowJobScheduler
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RenderRoundTest {
    private val render = "pixely/home_widget_render"
    /**
     * Advances the main looper's clock and runs any delayed work that falls due.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Drains the started-service queue, so each call counts only starts since the last one.
     */
    private fun startedServices() = generateSequence { shadowOf(app as Application).nextStartedService }.count()

    @Test
    fun aForegroundRoundRunsTheRenderEntrypointUntilDartFinishes() {
        PixelyWidgetProvider.enqueueRender(app, "PixelyDateWidget")
        var taken: Any? = null
        DartExecutor.registerDartProgram("homeWidgetRenderMain") { dart ->
            taken = dart.call("pixely/home_widget", "takePending").value
            // The finished call ends the round, which lets the service stop itself.
            dart.call(render, "finished")
        }
        assertEquals(RenderStart.FOREGROUND, WidgetRenderService.start(app))
        // The service is built and started by hand, as the system would do after the start above.
        val service = Robolectric.buildService(WidgetRenderService::class.java).create().startCommand(0, 1).get()
        assertEquals(listOf("PixelyDateWidget"), taken)
        val shadow = shadowOf(service)
        assertEquals(DateRolloverReceiver.NOTIFICATION_ID, shadow.lastForegroundNotificationId)
        assertTrue(shadow.isStoppedBySelf)
        // The date notification stays posted after the round.
        assertTrue(shadow.isForegroundStopped)
        // Foreground ends with the notification detached, so it is not removed.
        assertFalse(shadow.notificationShouldRemoved)
    }

    @Test
    fun startFallsBackToAJobThenToNone() {
        // The foreground start throws, so a job is scheduled instead.
        assertEquals(RenderStart.JOB, WidgetRenderService.start(refusing))
        val scheduler = shadowOf(app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler) as ShadowJobScheduler
        scheduler.failOnJob(WidgetRenderService.JOB_ID)
        // With scheduling failing as well, start reports NONE.
        assertEquals(RenderStart.NONE, WidgetRenderService.start(refusing))
    }

    @Test
    fun oneRoundAtATimeAndEachEndsOnce() {
        var runs = 0
        DartExecutor.registerDartProgram("homeWidgetRenderMain") { runs++ }
        // The second start arrives while the first round is running, so it joins that round and
        // the program runs once.
        val service = Robolectric.buildService(WidgetRenderService::class.java).create().startCommand(0, 1).startCommand(0, 2).get()
        assertEquals(1, runs)
        assertFalse(shadowOf(service).isStoppedBySelf)
        // Dart never answers: the 60 s timeout ends the round.
        idleFor(60_000)
        assertTrue(shadowOf(service).isStoppedBySelf)

        var ends = 0
        DartExecutor.registerDartProgram("homeWidgetRenderMain") { dart ->
            dart.call(render, "finished")
            // A second finished in the same round is answered notImplemented.
            assertTrue(dart.call(render, "finished").notImplemented)
        }
        val runner = WidgetRenderRunner(app)
        runner.start { ends++ }
        // The program finished during start, so the round is already over when start returns.
        assertFalse(runner.isRunning)
        idleFor(60_000)
        // Passing the timeout does not end the finished round a second time.
        assertEquals(1, ends)
    }

    @Test
    fun followUpChainsAtMostFourRoundsWithinTwoMinutes() {
        WidgetRenderRunner.followUp(app)
        idleFor(400)
        // Nothing is pending, so followUp starts no round.
        assertEquals(0, startedServices())
        PixelyWidgetProvider.enqueueRender(app, "PixelyDateWidget")
        repeat(5) { WidgetRenderRunner.followUp(app); idleFor(400) }
        // Five follow-ups with a render pending start only four rounds.
        assertEquals(4, startedServices())
        // Moving the round time back 121 seconds, past the two-minute window, lets a new round
        // start.
        prefs().edit().putLong(PixelyWidgetProvider.KEY_RENDER_ROUND_AT, System.currentTimeMillis() - 121_000).commit()
        WidgetRenderRunner.followUp(app)
        idleFor(400)
        assertEquals(1, startedServices())
    }
}
