/*
 * Exercises the widget providers under Robolectric through a shadow widget host. File paths stored
 * in shared preferences, under keys built by PixelyWidgetProvider, decide what each placed widget
 * draws, and a placeholder shows when nothing loads. A widget with nothing to draw queues its name
 * and starts WidgetRenderService, and enqueueRender limits repeat attempts in time. Taps are
 * checked for opening the app, opening setup, asking for a render or cycling pages. The events
 * configuration activity is checked for its result and for its delayed launch of the app.
 */
package app.pixely.pro

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowJobScheduler
import android.app.job.JobScheduler
import android.graphics.drawable.BitmapDrawable
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetProviderTest {
    private val manager = AppWidgetManager.getInstance(app)
    private val host = shadowOf(manager)

    /**
     * Robolectric's host runs the provider's onUpdate while placing, so the view is ready to
     * inspect straight after.
     */
    private fun place(cls: Class<out PixelyWidgetProvider>): Int = host.createWidget(cls, R.layout.pixely_home_widget)
    private fun view(id: Int) = host.getViewFor(id)
    private fun placeholderShown(id: Int) = view(id).findViewById<View>(R.id.widget_placeholder)!!.visibility == View.VISIBLE
    /**
     * Throws if the image view holds no bitmap, so it is only called where art is expected.
     */
    private fun shownWidth(id: Int) = (view(id).findViewById<ImageView>(R.id.widget_image)!!.drawable as BitmapDrawable).bitmap.width
    private fun tap(id: Int) = view(id).findViewById<View>(R.id.widget_root)!!.performClick()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun placedWidgetShowsItsArtScaledToItsSize() {
        prefs().edit().putString(PixelyWidgetProvider.imageKey("PixelyDateWidget", "light"), art("date.png", 400, 200)).commit()
        val id = place(PixelyDateWidget::class.java)
        val options = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 100)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 100)
        }
        manager.updateAppWidgetOptions(id, options)
        host.getAppWidgetProviderFor(id).onAppWidgetOptionsChanged(app, manager, id, options)
        assertFalse(placeholderShown(id))
        // The shown bitmap is 100 wide, the width given in the options.
        assertEquals(100, shownWidth(id))
    }

    @Test
    fun artRules() {
        // Only dark art stored: the light theme falls back to it.
        prefs().edit().putString(PixelyWidgetProvider.imageKey("PixelyPrayerWidget", "dark"), art("dark.png", 300, 300)).commit()
        assertFalse(placeholderShown(place(PixelyPrayerWidget::class.java)))
        // A file that is no image leaves the placeholder.
        val broken = java.io.File(app.filesDir, "broken.png").apply { writeText("not an image") }
        prefs().edit().putString(PixelyWidgetProvider.imageKey("PixelyCalendarWidget", "light"), broken.absolutePath).commit()
        assertTrue(placeholderShown(place(PixelyCalendarWidget::class.java)))
        // A stored page index past a smaller page count shows the last page.
        prefs().edit()
            .putInt(PixelyWidgetProvider.pageCountKey("PixelyRoutinesWidget", "light"), 2)
            .putString(PixelyWidgetProvider.pageImageKey("PixelyRoutinesWidget", "light", 0), art("p0.png", 200, 200))
            .putString(PixelyWidgetProvider.pageImageKey("PixelyRoutinesWidget", "light", 1), art("p1.png", 210, 210))
            .putInt(PixelyWidgetProvider.pageIndexKey("PixelyRoutinesWidget"), 5).commit()
        // Index 5 is past the last page, index 1, so page 1's art is shown; its width of 210 tells
        // it apart from page 0's.
        assertEquals(210, shownWidth(place(PixelyRoutinesWidget::class.java)))
    }

    @Test
    fun widgetWithoutArtAsksForARender() {
        // With no art stored, placing the widget shows the event hint, starts WidgetRenderService
        // and leaves exactly this widget's name in the queue that takePending drains.
        val id = host.createWidget(PixelyEventsWidget::class.java, R.layout.pixely_home_widget)
        assertEquals(app.getString(R.string.widget_pick_event_hint), view(id).findViewById<TextView>(R.id.widget_placeholder)!!.text)
        assertEquals(WidgetRenderService::class.java.name, shadowOf(app as android.app.Application).nextStartedService.component!!.className)
        assertEquals(listOf("PixelyEventsWidget"), PixelyWidgetProvider.takePending(app))
    }

    @Test
    fun attemptWindowOfEnqueueRender() {
        // While the name is still queued, enqueueRender keeps returning true; once takePending has
        // drained it, a new attempt soon after is refused.
        assertTrue(PixelyWidgetProvider.enqueueRender(app, "PixelyDateWidget"))
        assertTrue(PixelyWidgetProvider.enqueueRender(app, "PixelyDateWidget"))
        PixelyWidgetProvider.takePending(app)
        assertFalse(PixelyWidgetProvider.enqueueRender(app, "PixelyDateWidget"))
        // The last attempt time is kept per widget name; backdating it by 61 s lets the next
        // attempt through.
        prefs().edit().putLong("render_attempt_PixelyDateWidget", System.currentTimeMillis() - 61_000).commit()
        assertTrue(PixelyWidgetProvider.enqueueRender(app, "PixelyDateWidget"))
    }

    /**
     * Calls onUpdate on a fresh provider with a PendingResult attached, so the broadcast can be
     * held open and finished later. The caller watches the returned result for that finish.
     */
    private fun inline(cls: Class<out PixelyWidgetProvider>): BroadcastReceiver.PendingResult {
        val provider = cls.getDeclaredConstructor().newInstance()
        val pending = BroadcastReceiver.PendingResult(0, null, null, BroadcastReceiver.PendingResult.TYPE_UNREGISTERED, false, false, null, 0, 0)
        provider.setPendingResult(pending)
        provider.onUpdate(refusing, manager, intArrayOf(place(cls)))
        return pending
    }

    @Test
    fun noServiceMeansAnInlineRenderCappedAt25s() {
        val rendersRun = mutableListOf<Any?>()
        // Plays the Dart render entrypoint: each run asks the app for the queued names over
        // pixely/home_widget and records the answer.
        DartExecutor.registerDartProgram("homeWidgetRenderMain") { dart -> rendersRun += dart.call("pixely/home_widget", "takePending").value }
        val scheduler = shadowOf(app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler) as ShadowJobScheduler
        // Scheduling WidgetRenderService's job fails, so the provider has to render inline.
        scheduler.failOnJob(WidgetRenderService.JOB_ID)
        val first = inline(PixelyDateWidget::class.java)
        // The inline render ran once and saw only the date widget queued.
        assertEquals(listOf(listOf("PixelyDateWidget")), rendersRun)
        // One inline render at a time: this one is dropped.
        inline(PixelyCalendarWidget::class.java)
        assertEquals(1, rendersRun.size)
        // After 25 s of looper time, the first render is cut off and its broadcast is finished,
        // which frees the slot for the next inline render.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        assertTrue(shadowOf(first).future.isDone)
        inline(PixelyPrayerWidget::class.java)
        assertEquals(2, rendersRun.size)
        // Runs the looper on, so work left by the third render completes before the test ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
    }

    @Test
    fun tapsOpenTheAppOrSetUpOrRefreshOrCycle() {
        val events = place(PixelyEventsWidget::class.java)
        // Without art, a tap on the events widget opens the app with this widget's name and asks
        // it to pick an event.
        tap(events)
        val opened = shadowOf(app as android.app.Application).nextStartedActivity
        assertEquals("PixelyEventsWidget", opened.getStringExtra(PixelyWidgetProvider.EXTRA_WIDGET))
        assertTrue(opened.getBooleanExtra(PixelyWidgetProvider.EXTRA_PICK_EVENT, false))

        // A widget marked as needing setup opens the app to set it up instead.
        PixelyWidgetProvider.setNeedsSetup(app, "PixelyWeatherWidget", true)
        tap(place(PixelyWeatherWidget::class.java))
        assertEquals("PixelyWeatherWidget", shadowOf(app as android.app.Application).nextStartedActivity.getStringExtra(PixelyWidgetProvider.EXTRA_SETUP_WIDGET))

        prefs().edit().putString(PixelyWidgetProvider.imageKey("PixelyQuoteWidget", "light"), art("q.png", 100, 100)).commit()
        val quote = place(PixelyQuoteWidget::class.java)
        // Placing the events widget without art already started the render service, so the list of
        // started services is cleared to see only what the tap starts.
        shadowOf(app as android.app.Application).clearStartedServices()
        tap(quote)
        idle()
        assertEquals(WidgetRenderService::class.java.name, shadowOf(app as android.app.Application).nextStartedService.component!!.className)
    }

    @Test
    fun cycleWrapsToTheFirstPageAndRedrawsEveryWidget() {
        val edit = prefs().edit().putInt(PixelyWidgetProvider.pageCountKey("PixelyQuoteBannerWidget", "light"), 3)
        // Pages 0 to 2 have art of shown widths 100, 101 and 102.
        for (i in 0..2) edit.putString(PixelyWidgetProvider.pageImageKey("PixelyQuoteBannerWidget", "light", i), art("b$i.png", 100 + i, 100))
        edit.commit()
        val a = place(PixelyQuoteBannerWidget::class.java)
        val b = place(PixelyQuoteBannerWidget::class.java)
        // A tap on widget a moves the page for the whole widget class, so b, never tapped, shows
        // page 1 once updates are delivered.
        tap(a); deliverUpdates()
        assertEquals(101, shownWidth(b))
        tap(a); deliverUpdates(); tap(a); deliverUpdates()
        // Two more taps reach index 3, which wraps to 0 on both widgets.
        assertEquals(100, shownWidth(a))
        assertEquals(100, shownWidth(b))

        // Only the other theme's pages stored: the tap still cycles the pages shown.
        prefs().edit().putInt(PixelyWidgetProvider.pageCountKey("PixelyRoutinesWideWidget", "dark"), 2)
            .putString(PixelyWidgetProvider.pageImageKey("PixelyRoutinesWideWidget", "dark", 0), art("d0.png", 100, 100))
            .putString(PixelyWidgetProvider.pageImageKey("PixelyRoutinesWideWidget", "dark", 1), art("d1.png", 101, 100)).commit()
        val wide = place(PixelyRoutinesWideWidget::class.java)
        tap(wide); deliverUpdates()
        assertEquals(101, shownWidth(wide))
    }

    @Test
    fun eventsSetupConfirmsThenOpensTheAppToPickAnEvent() {
        val id = place(PixelyEventsWidget::class.java)
        val intent = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val activity = Robolectric.buildActivity(EventWidgetConfigActivity::class.java, intent).create().get()
        // With a widget id, the configuration finishes at once with RESULT_OK and returns the same
        // id.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(id, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        // The app is not opened straight away; it opens within 1200 ms of looper time, asked to
        // pick an event.
        assertNull(shadowOf(app as android.app.Application).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        assertTrue(shadowOf(app as android.app.Application).nextStartedActivity.getBooleanExtra(PixelyWidgetProvider.EXTRA_PICK_EVENT, false))

        // Without a widget id, the activity reports RESULT_CANCELED.
        val cancelled = Robolectric.buildActivity(EventWidgetConfigActivity::class.java, Intent()).create().get()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)
    }
}
