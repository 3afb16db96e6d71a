/*
 * Drives DateRolloverReceiver and the widget providers through broadcasts under Robolectric,
 * idling the main looper after each one so the receivers have finished before the assertions. The
 * rollover test counts render-service starts: a second broadcast on the same stored day starts
 * nothing, while an older stored date or a forced run starts one. Other tests check the
 * notification posted when a foreground start is refused, the Persian digit conversion, and the
 * redraw on unlock.
 */
package app.pixely.pro

import android.app.Application
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DateRolloverTest {
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    /**
     * The sequence stops at the first null, draining the started-service queue, so each call
     * counts only starts since the previous one.
     */
    private fun renderStarts() = generateSequence { shadowOf(app as Application).nextStartedService }.count()
    private fun broadcast(action: String) {
        app.sendBroadcast(Intent(action).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun rolloverRunsOnceADayAndLeavesTheNotificationToTheForegroundService() {
        broadcast(Intent.ACTION_BOOT_COMPLETED)
        // Boot starts one render round and posts no notification itself.
        assertEquals(1, renderStarts())
        assertEquals(0, notifications.size())
        broadcast(Intent.ACTION_DATE_CHANGED)
        // Same day as the boot run, so the date change starts nothing.
        assertEquals(0, renderStarts())
        app.getSharedPreferences(DateRolloverReceiver.PREFS, Context.MODE_PRIVATE).edit()
            .putString(DateRolloverReceiver.KEY_LAST_DATE, "2000-01-01").commit()
        // The stored date is now an old day, so this broadcast counts as a new day and starts a
        // round.
        broadcast(Intent.ACTION_TIMEZONE_CHANGED)
        assertEquals(1, renderStarts())
        // force = true starts a round even though the date was just stored.
        DateRolloverReceiver.runRollover(app, force = true)
        assertEquals(1, renderStarts())
    }

    @Test
    fun withoutAForegroundServiceTheReceiverPostsTheDateNotification() {
        // The refusing context throws on foreground starts, so the receiver posts the notification
        // itself.
        DateRolloverReceiver().onReceive(refusing, Intent(Intent.ACTION_DATE_CHANGED))
        val posted = notifications.getNotification(DateRolloverReceiver.NOTIFICATION_ID)
        assertEquals(DateRolloverReceiver.CHANNEL_ID, posted.channelId)
        // The notification's tap sends an intent that asks MainActivity to refresh the widgets.
        assertTrue(shadowOf(posted.contentIntent).savedIntent.getBooleanExtra(DateRolloverReceiver.EXTRA_REFRESH_WIDGETS, false))
        val view = posted.contentView.apply(app, FrameLayout(app))
        val badge = (view.findViewById<ImageView>(R.id.date_badge_image)!!.drawable as BitmapDrawable).bitmap
        assertEquals(40, badge.width)
        // The badge is 40 pixels wide and its centre pixel is non-zero.
        assertTrue(badge.getPixel(20, 20) != 0)
    }

    @Test
    fun persianDigits() {
        assertEquals("۱۴۰۵/۰۹/۲۱ آذر", PersianDate.toPersianDigits("1405/09/21 آذر"))
        assertTrue(PersianDate.today().dayNumber.all { it in '۰'..'۹' })
    }

    @Test
    fun unlockRedrawsEveryPlacedWidget() {
        val host = shadowOf(AppWidgetManager.getInstance(app))
        val id = host.createWidget(PixelyOccasionsWidget::class.java, R.layout.pixely_home_widget)
        // commit() is synchronous, so the art is stored before any update is delivered.
        prefs().edit().putString(PixelyWidgetProvider.imageKey("PixelyOccasionsWidget", "light"), art("o.png", 50, 50)).commit()
        // Delivers and clears the updates sent so far, so the next delivery holds only those sent
        // after the unlock.
        deliverUpdates()
        broadcast(Intent.ACTION_USER_PRESENT)
        deliverUpdates()
        // A GONE placeholder means the widget shows its art.
        assertEquals(View.GONE, host.getViewFor(id).findViewById<View>(R.id.widget_placeholder)!!.visibility)
    }
}
