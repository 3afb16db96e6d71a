package app.pixely.pro

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

/**
 * Owns a headless Flutter engine running [homeWidgetRenderMain] to render
 * widget content. A 720×720 [SurfaceTexture] is attached as the engine
 * surface; the run ends when Dart reports "finished" over the render channel
 * or when the timeout fires.
 */
class WidgetRenderRunner(private val context: Context) {
    companion object {
        private const val TAG = "PixelyWidgetRender"
        private const val ENTRYPOINT = "homeWidgetRenderMain"
        /** Hard stop if Dart never reports "finished". */
        private const val TIMEOUT_MS = 60_000L
        /** A round counter older than this no longer counts; a new chain starts. */
        private const val ROUND_WINDOW_MS = 120_000L
        /** Circuit breaker: stop a chain after this many back-to-back rounds. */
        private const val MAX_CHAINED_ROUNDS = 4

        /**
         * If [PixelyWidgetProvider] still has pending work, start the render
         * service again after a short delay, as long as the chain stays within
         * [MAX_CHAINED_ROUNDS] rounds.
         */
        fun followUp(context: Context) {
            val prefs = context.getSharedPreferences(
                PixelyWidgetProvider.PREFS, Context.MODE_PRIVATE)
            val pending = PixelyWidgetProvider.hasPending(context)
            // With no pending work the chain is over, so the breaker resets for the next real
            // burst.
            if (!pending) {
                prefs.edit().putInt(PixelyWidgetProvider.KEY_RENDER_ROUND, 0).apply()
                return
            }
            val now = System.currentTimeMillis()
            val at = prefs.getLong(PixelyWidgetProvider.KEY_RENDER_ROUND_AT, 0L)
            // A stale counter starts a fresh chain, so only rounds within two minutes of each
            // other count toward the limit.
            val round = if (now - at > ROUND_WINDOW_MS) 0
                        else prefs.getInt(PixelyWidgetProvider.KEY_RENDER_ROUND, 0)
            if (round >= MAX_CHAINED_ROUNDS) {
                Log.w(TAG, "too many chained render rounds, stopping")
                return
            }
            prefs.edit()
                .putInt(PixelyWidgetProvider.KEY_RENDER_ROUND, round + 1)
                .putLong(PixelyWidgetProvider.KEY_RENDER_ROUND_AT, now)
                .apply()
            // The 400 ms delay lets the current run finish tearing down before the service starts
            // again.
            Handler(Looper.getMainLooper()).postDelayed(
                { WidgetRenderService.start(context) }, 400)
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private var engine: FlutterEngine? = null
    private var surfaceTexture: SurfaceTexture? = null
    private var surface: Surface? = null
    private var onFinished: (() -> Unit)? = null
    private var finished = false
    private var startedAt = 0L

    val isRunning: Boolean get() = engine != null && !finished

    fun start(onFinished: () -> Unit) {
        this.onFinished = onFinished
        startedAt = System.currentTimeMillis()
        try {
            // Each resource is stored as soon as it exists, so stop() after a failure releases it.
            val engine = FlutterEngine(context).also { this.engine = it }
            // Registers this process's plugins with the headless engine.
            GeneratedPluginRegistrant.registerWith(engine)
            // Attached before the entrypoint runs, so Dart can use this channel from its first
            // frame.
            HomeWidgetChannel.attach(context, engine.dartExecutor.binaryMessenger)
            MethodChannel(engine.dartExecutor.binaryMessenger, "pixely/home_widget_render")
                .setMethodCallHandler { call, result ->
                    if (call.method == "finished") {
                        result.success(true)
                        stop()
                    } else {
                        result.notImplemented()
                    }
                }

            // The texture name 0 is only a placeholder; the engine renders into the 720×720 buffer
            // offscreen.
            val st = SurfaceTexture(0).apply { setDefaultBufferSize(720, 720) }.also { surfaceTexture = it }
            val surface = Surface(st).also { this.surface = it }
            engine.renderer.startRenderingToSurface(surface, false)
            engine.renderer.surfaceChanged(720, 720)

            val bundlePath = FlutterInjector.instance().flutterLoader().findAppBundlePath()
            engine.dartExecutor.executeDartEntrypoint(
                DartExecutor.DartEntrypoint(bundlePath, ENTRYPOINT))

            // Dart normally calls stop() first; stop() then removes this pending callback.
            handler.postDelayed({ stop() }, TIMEOUT_MS)
        } catch (e: Exception) {
            Log.w(TAG, "render failed: $e")
            stop()
        }
    }

    fun stop() {
        // Guards against a second call from the timeout, the channel or the error path, so
        // onFinished runs at most once.
        if (finished) return
        finished = true
        Log.i(TAG, "render finished in ${System.currentTimeMillis() - startedAt}ms")
        handler.removeCallbacksAndMessages(null)
        try {
            // Rendering is stopped before the engine is destroyed, and the Surface and texture are
            // released only after that.
            engine?.renderer?.stopRenderingToSurface()
            engine?.destroy()
        } catch (_: Exception) {
            // best effort
        }
        engine = null
        surface?.release()
        surface = null
        surfaceTexture?.release()
        surfaceTexture = null
        // Cleared before invoking, so a callback that re-enters stop() cannot run twice.
        val cb = onFinished
        onFinished = null
        cb?.invoke()
    }
}
