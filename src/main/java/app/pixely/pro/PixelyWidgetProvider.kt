/*
 * Shows pre-rendered art for home-screen widgets, reading cached image file paths from one shared
 * preferences file whose keys combine the provider's class name, the day/night theme and a page
 * number. onUpdate and onAppWidgetOptionsChanged rebuild each instance through buildViews.
 * buildViews picks the theme's art, falling back to the other theme, decodes it scaled to the
 * widget's size and sets the tap action. When no art is cached, it queues this provider through
 * enqueueRender and starts WidgetRenderService, rendering inline under goAsync() if the service
 * reports NONE. Subclasses change layout, tap behaviour and extra decoration through the open
 * members.
 */
package app.pixely.pro

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RemoteViews
import java.io.File
import kotlin.math.sqrt

abstract class PixelyWidgetProvider : AppWidgetProvider() {
    open val layoutId: Int get() = R.layout.pixely_home_widget
    /**
     * Every preference key and request code below is built from this name, so each subclass keeps
     * its own cached art, page index, setup flag and queue entry.
     */
    private val providerName: String get() = javaClass.simpleName

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, buildViews(context, appWidgetManager, appWidgetId))
        }
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        // A resize changes the max width and height that decodeScaled reads, so the art is decoded
        // again for the new size.
        appWidgetManager.updateAppWidget(appWidgetId, buildViews(context, appWidgetManager, appWidgetId))
    }

    /**
     * Never scales up, and caps the result near 420,000 pixels. Example: a 1080x1080 file in a
     * 200x200 dp widget at density 2.75 gives a 550x550 px target, scale 0.509, 302,500 pixels
     * (under the cap), inSampleSize 1, and a final 550x550 bitmap.
     */
    private fun decodeScaled(context: Context, file: File, manager: AppWidgetManager?, appWidgetId: Int): Bitmap? {
        val density = context.resources.displayMetrics.density
        val maxWidthPx: Int
        val maxHeightPx: Int
        // An appWidgetId of 0 is buildViews' default and means no size is known, so the 360 dp
        // square fallback below is used.
        if (manager != null && appWidgetId != 0) {
            val options = manager.getAppWidgetOptions(appWidgetId)
            // The options are in dp, so they are multiplied by density to get pixels.
            maxWidthPx = (options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0) * density).toInt()
            maxHeightPx = (options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0) * density).toInt()
        } else {
            maxWidthPx = 0
            maxHeightPx = 0
        }

        // The first pass reads only the dimensions; a file that cannot be decoded leaves them at 0
        // or below and yields null.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        val targetWidth = if (maxWidthPx > 0 && maxHeightPx > 0) maxWidthPx else (360 * density).toInt()
        val targetHeight = if (maxWidthPx > 0 && maxHeightPx > 0) maxHeightPx else targetWidth
        var scale = minOf(targetWidth / bounds.outWidth.toFloat(), targetHeight / bounds.outHeight.toFloat(), 1f)
        // Example: 2000x2000 with a 1200x1200 target gives scale 0.6, which is 1,440,000 pixels;
        // the scale is reset to sqrt(420,000 / 4,000,000) ≈ 0.324, for a final 648x648.
        if (bounds.outWidth * scale * bounds.outHeight * scale > 420_000f) {
            scale = sqrt(420_000f / (bounds.outWidth.toFloat() * bounds.outHeight.toFloat()))
        }

        val options = BitmapFactory.Options().apply {
            // The sample size is the largest power of two not above 1/scale, so the decoded image
            // is never smaller than the final size. Example: 1/0.324 ≈ 3.08 truncates to 3, which
            // rounds down to 2, so the file decodes at 1000x1000 and is then scaled to 648x648.
            inSampleSize = Integer.highestOneBit(maxOf(1, (1f / scale).toInt()))
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val decoded = BitmapFactory.decodeFile(file.absolutePath, options) ?: return null
        val finalWidth = (bounds.outWidth * scale).toInt().coerceAtLeast(1)
        val finalHeight = (bounds.outHeight * scale).toInt().coerceAtLeast(1)
        return if (decoded.width == finalWidth && decoded.height == finalHeight) decoded
        else Bitmap.createScaledBitmap(decoded, finalWidth, finalHeight, true)
    }

    /** Queue a render and start the service; render inline when the service could not be started. */
    private fun requestRender(context: Context) {
        // buildViews calls this every time art is missing. enqueueRender returns false within 60
        // seconds of the last attempt, so repeated updates do not keep restarting renders.
        if (!enqueueRender(context, providerName)) return
        val started = WidgetRenderService.start(context)
        // FOREGROUND or JOB means the service took the work.
        if (started != RenderStart.NONE) return
        renderInline(context)
    }

    /**
     * Last-resort render kept alive through goAsync(). Only one inline render
     * runs at a time; the pending result is released when the render finishes
     * or after [INLINE_TIMEOUT_MS] at the latest.
     */
    private fun renderInline(context: Context) {
        // inlineBusy lives in the companion and is locked on the base class, so at most one inline
        // render runs across all subclasses.
        synchronized(PixelyWidgetProvider::class.java) {
            if (inlineBusy) return
            inlineBusy = true
        }
        val pending = try {
            goAsync()
        } catch (_: Exception) {
            null
        }
        // Without a pending result the busy flag is released at once and no inline render runs.
        if (pending == null) {
            synchronized(PixelyWidgetProvider::class.java) { inlineBusy = false }
            return
        }
        val mainHandler = Handler(Looper.getMainLooper())
        var finished = false
        // This is the single release path: it clears inlineBusy and finishes the pending result.
        // The finished flag makes any second run a no-op.
        val timeout = Runnable {
            if (finished) return@Runnable
            finished = true
            synchronized(PixelyWidgetProvider::class.java) { inlineBusy = false }
            try { pending.finish() } catch (_: Exception) {}
        }
        mainHandler.postDelayed(timeout, INLINE_TIMEOUT_MS)
        // When the render completes, the queued timeout is removed and run at once, so completion
        // and timeout release through the same code.
        WidgetRenderRunner(context.applicationContext).start {
            mainHandler.removeCallbacks(timeout)
            timeout.run()
        }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // The first placed instance has no art yet, so a render is queued at once.
        requestRender(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // Starts the service directly, without enqueueRender, so a tap is not held back by the
            // 60-second attempt window.
            ACTION_REFRESH -> WidgetRenderService.start(context)
            ACTION_CYCLE -> {
                // The count is read for the theme buildViews will actually show, so the cycle
                // matches what is on screen.
                val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // Cycles the pages that buildViews shows.
                val count = prefs.getInt(pageCountKey(providerName, shownTheme(prefs, currentTheme(context))), 0)
                if (count > 1) {
                    // The index wraps: with 3 pages, index 2 becomes (2 + 1) % 3 = 0. One index is
                    // kept per provider, shared by both themes.
                    val next = (prefs.getInt(pageIndexKey(providerName), 0) + 1) % count
                    prefs.edit().putInt(pageIndexKey(providerName), next).apply()
                }
                // Redraws every instance of this provider so the new page appears.
                updateAll(context, javaClass)
            }
            else -> super.onReceive(context, intent)
        }
    }

    /** The theme whose art is shown: [theme], or the other theme if [theme] has nothing cached. */
    private fun shownTheme(prefs: SharedPreferences, theme: String): String =
        if (prefs.getInt(pageCountKey(providerName, theme), 0) == 0 && prefs.getString(imageKey(providerName, theme), null) == null)
            (if (theme == "dark") "light" else "dark") else theme

    private fun buildViews(context: Context, appWidgetManager: AppWidgetManager? = null, appWidgetId: Int = 0): RemoteViews {
        val views = RemoteViews(context.packageName, layoutId)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val chosenTheme = shownTheme(prefs, currentTheme(context))
        val pageCount = prefs.getInt(pageCountKey(providerName, chosenTheme), 0)
        val path = if (pageCount > 0) {
            // Clamped because the stored index may come from a theme with more pages. Example:
            // index 4 with 3 pages shows page 2.
            val page = prefs.getInt(pageIndexKey(providerName), 0).coerceIn(0, pageCount - 1)
            prefs.getString(pageImageKey(providerName, chosenTheme, page), null)
        } else {
            prefs.getString(imageKey(providerName, chosenTheme), null)
        }
        // Not generated yet → request a render right now.
        if (path == null) {
            requestRender(context)
            if (picksEventOnTap) views.setTextViewText(R.id.widget_placeholder, context.getString(R.string.widget_pick_event_hint))
        }
        if (path != null) {
            val file = File(path)
            // A missing file leaves the placeholder visible.
            if (file.exists()) {
                try {
                    decodeScaled(context, file, appWidgetManager, appWidgetId)?.let { bitmap ->
                        views.setImageViewBitmap(R.id.widget_image, bitmap)
                        views.setViewVisibility(R.id.widget_placeholder, View.GONE)
                    }
                } catch (_: Exception) {
                    // Malformed cache file: keep showing the current state
                    // (placeholder or the stale art) instead of a blank widget.
                }
            }
        }
        // A widget that still needs setup opens the app with a setup cue on tap.
        if (needsSetup(context, providerName)) {
            // This branch returns early, so a widget that needs setup never gets the refresh or
            // cycle tap.
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                launch.putExtra(EXTRA_WIDGET, providerName)
                launch.putExtra(EXTRA_SETUP_WIDGET, providerName)
                // Request code hashCode()+2 keeps this launch, with its setup extra, apart from
                // the plain launch at hashCode(). With FLAG_UPDATE_CURRENT, a shared code would
                // overwrite the other's extras.
                val pending = PendingIntent.getActivity(context, providerName.hashCode() + 2, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                views.setOnClickPendingIntent(R.id.widget_root, pending)
                decorate(context, views, appWidgetManager, appWidgetId)
                return views
            }
        }
        // refreshOnTap applies only with at most one page; with several pages a tap cycles
        // instead, and otherwise it opens the app.
        if (refreshOnTap && pageCount <= 1) {
            val refresh = Intent(context, javaClass).apply { action = ACTION_REFRESH }
            val pending = PendingIntent.getBroadcast(context, providerName.hashCode() + 1, refresh, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            views.setOnClickPendingIntent(R.id.widget_root, pending)
        } else if (pageCount > 1) {
            val cycle = Intent(context, javaClass).apply { action = ACTION_CYCLE }
            val pending = PendingIntent.getBroadcast(context, providerName.hashCode(), cycle, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            views.setOnClickPendingIntent(R.id.widget_root, pending)
        } else {
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra(EXTRA_WIDGET, providerName)
                if (picksEventOnTap) putExtra(EXTRA_PICK_EVENT, true)
            }
            if (launch != null) {
                val pending = PendingIntent.getActivity(context, providerName.hashCode(), launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                views.setOnClickPendingIntent(R.id.widget_root, pending)
            }
        }
        decorate(context, views, appWidgetManager, appWidgetId)
        return views
    }

    /**
     * Subclass hooks, read on every buildViews call. decorate runs last on every path, after the
     * click intent is set.
     */
    open val picksEventOnTap: Boolean get() = false
    open val refreshOnTap: Boolean get() = false
    open fun decorate(context: Context, views: RemoteViews, appWidgetManager: AppWidgetManager?, appWidgetId: Int) {
    }

    companion object {
        const val PREFS = "pixely_home_widgets"
        const val KEY_PENDING = "pending_renders"
        const val ACTION_REFRESH = "app.pixely.pro.WIDGET_REFRESH"
        const val ACTION_CYCLE = "app.pixely.pro.WIDGET_CYCLE"
        const val EXTRA_WIDGET = "pixely_widget"
        const val EXTRA_PICK_EVENT = "pixely_pick_event"
        const val EXTRA_SETUP_WIDGET = "pixely_setup_widget"
        const val KEY_RENDER_ROUND = "render_round"
        const val KEY_RENDER_ROUND_AT = "render_round_at"
        private const val ATTEMPT_PREFIX = "render_attempt_"
        private const val ATTEMPT_WINDOW_MS = 60_000L
        // Upper bound for the inline fallback so the goAsync() pending result
        // is always released.
        private const val INLINE_TIMEOUT_MS = 25_000L
        /**
         * Shared by every provider subclass in the process.
         */
        private var inlineBusy = false

        /**
         * Example: provider "Foo", theme "dark", page 1 gives "image_Foo_dark_1"; the single-image
         * key is "image_Foo_dark".
         */
        fun imageKey(providerName: String, theme: String) = "image_${providerName}_$theme"
        fun pageCountKey(providerName: String, theme: String) = "pages_${providerName}_$theme"
        fun pageIndexKey(providerName: String) = "page_index_$providerName"
        fun pageImageKey(providerName: String, theme: String, index: Int) = "image_${providerName}_${theme}_$index"

        /** The current day/night mode — picks which set of cached art a widget shows. */
        fun currentTheme(context: Context): String =
            if (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES)
                "dark" else "light"

        /**
         * Creates the directory on first use.
         */
        fun imageDir(context: Context): File = File(context.filesDir, "home_widgets").apply { if (!exists()) mkdirs() }

        /**
         * Record a pending render. Returns true when this provider is already
         * queued or has just been queued; returns false, without writing, when
         * it was queued within the last [ATTEMPT_WINDOW_MS].
         */
        fun enqueueRender(context: Context, providerName: String): Boolean {
            // Example: an attempt at 0 s makes a call at 30 s return false, while a call at 61 s
            // queues again. A provider already in the set returns true without refreshing its
            // timestamp.
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val pending = prefs.getStringSet(KEY_PENDING, emptySet()) ?: emptySet()
            if (providerName in pending) return true
            val now = System.currentTimeMillis()
            if (now - prefs.getLong(ATTEMPT_PREFIX + providerName, 0L) < ATTEMPT_WINDOW_MS) return false
            // A new set is written instead of changing the one returned by getStringSet.
            prefs.edit()
                .putStringSet(KEY_PENDING, pending + providerName)
                .putLong(ATTEMPT_PREFIX + providerName, now)
                .apply()
            return true
        }

        /**
         * Drains the queue: it clears the stored set and returns what was in it, or an empty list
         * without writing.
         */
        fun takePending(context: Context): List<String> {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val pending = prefs.getStringSet(KEY_PENDING, emptySet()) ?: emptySet()
            if (pending.isEmpty()) return emptyList()
            prefs.edit().putStringSet(KEY_PENDING, emptySet()).apply()
            return pending.toList()
        }

        fun hasPending(context: Context): Boolean =
            !(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(KEY_PENDING, emptySet()) ?: emptySet()).isEmpty()

        private fun setupKey(providerName: String) = "needs_setup_$providerName"
        /** Marks whether this provider still needs to be set up in the app. */
        fun setNeedsSetup(context: Context, providerName: String, needed: Boolean) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(setupKey(providerName), needed).apply()
        }
        /**
         * A provider never marked reads as not needing setup.
         */
        fun needsSetup(context: Context, providerName: String): Boolean =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(setupKey(providerName), false)

        /** Rearm [providerName] for an immediate re-render. */
        fun clearAttempt(context: Context, providerName: String) {
            // Removing the timestamp lets the next enqueueRender pass the 60-second window at
            // once.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(ATTEMPT_PREFIX + providerName)
                .apply()
        }

        fun updateOne(context: Context, providerClass: Class<*>, appWidgetId: Int) {
            // An id of 0 is ignored.
            if (appWidgetId == 0) return
            val intent = Intent(context, providerClass).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
            }
            context.sendBroadcast(intent)
        }

        /**
         * Sends ACTION_APPWIDGET_UPDATE with every placed id, which reaches onUpdate. Nothing is
         * sent when none are placed.
         */
        fun updateAll(context: Context, providerClass: Class<*>) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, providerClass))
            if (ids.isEmpty()) return
            context.sendBroadcast(Intent(context, providerClass).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            })
        }
    }
}
