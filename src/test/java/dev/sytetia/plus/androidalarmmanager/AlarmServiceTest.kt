/*
 * Tests the alarm plugin's background path. AlarmService and FlutterBackgroundExecutor start a
 * background isolate from a stored dispatcher handle and pass each alarm's handle, id and parsed
 * params over the background channel. Alarms that arrive before the Dart side reports
 * AlarmService.initialized are held and sent once it does.
 */
package dev.sytetia.plus.androidalarmmanager

import android.content.Intent
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterCallbackInformation
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class AlarmServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val channel = "dev.sytetia.plus/android_alarm_manager_background"
    /**
     * Argument arrays in arrival order: the callback handle, the alarm id, then params parsed to a
     * JSONObject or null.
     */
    private val received = mutableListOf<Array<*>>()
    /**
     * The Dart end handed to the dispatcher program; it stays null when no isolate is started.
     */
    private var dart: BinaryMessenger? = null

    /** The Dart dispatcher behind [handle]: records each alarm; answers by its id. */
    private fun dispatcher(handle: Long, initialize: Boolean) {
        // The callback and program registries are static maps, so each test registers under its
        // own handle.
        FlutterCallbackInformation.registerCallback(handle, "dispatcher$handle")
        DartExecutor.registerDartProgram("dispatcher$handle") { end ->
            dart = end
            MethodChannel(end, channel).setMethodCallHandler { call, result ->
                val args = call.arguments as Array<*>
                received += args
                when (args[1]) {
                    2 -> result.error("failed", null, null)
                    3 -> result.notImplemented()
                    else -> result.success(true)
                }
            }
            // Announcing readiness inside the program lets alarms flow as soon as the isolate
            // starts.
            if (initialize) MethodChannel(end, channel).invokeMethod("AlarmService.initialized", null, null)
        }
    }

    private fun alarm(id: Int, params: String?) =
        Intent().putExtra("callbackHandle", 99L).putExtra("id", id).putExtra("params", params)

    @Test
    fun alarmsReachTheDispatcherOnceItIsReady() {
        dispatcher(42L, initialize = false)
        FlutterBackgroundExecutor.setCallbackDispatcher(app, 42L)
        val service = Robolectric.buildService(AlarmService::class.java).create()
        service.withIntent(alarm(7, """{"a":1}""")).startCommand(0, 1)
        // The dispatcher has not said it is ready, so the alarm is held rather than sent.
        assertTrue(received.isEmpty())
        // Readiness from the Dart end flushes the held alarm before invokeMethod returns.
        MethodChannel(dart!!, channel).invokeMethod("AlarmService.initialized", null, null)
        assertEquals(1, received.size)
        assertEquals(99L, received[0][0])
        assertEquals(7, received[0][1])
        assertEquals(1, (received[0][2] as JSONObject).getInt("a"))
        // Once the dispatcher is ready, an alarm goes straight through, and missing params arrive
        // as null.
        service.withIntent(alarm(8, null)).startCommand(0, 2)
        assertEquals(8, received[1][1])
        assertNull(received[1][2])
        service.destroy()
    }

    @Test
    fun anUnknownHandleStartsNoIsolate() {
        dispatcher(43L, initialize = true)
        // Handle 44 has no registered callback, so no program runs.
        FlutterBackgroundExecutor.setCallbackDispatcher(app, 44L)
        val service = Robolectric.buildService(AlarmService::class.java).create()
        service.withIntent(alarm(1, null)).startCommand(0, 1)
        assertNull(dart)
        assertTrue(received.isEmpty())
        service.destroy()
    }

    @Test
    fun paramsThatAreNotJsonAndALatchCountedDownOnAnyAnswer() {
        dispatcher(45L, initialize = true)
        val executor = FlutterBackgroundExecutor()
        executor.startBackgroundIsolate(app, 45L)
        assertTrue(executor.isRunning)
        // Params that are not JSON throw at once instead of reaching Dart.
        assertThrows(IllegalArgumentException::class.java) { executor.executeDartCallbackInBackgroundIsolate(alarm(1, "not json"), null) }
        val latch = CountDownLatch(3)
        // Ids 1 to 3 get success, error and notImplemented; each answer counts the latch down, to
        // 0.
        for (id in 1..3) executor.executeDartCallbackInBackgroundIsolate(alarm(id, null), latch)
        assertEquals(0L, latch.count)
    }
}
