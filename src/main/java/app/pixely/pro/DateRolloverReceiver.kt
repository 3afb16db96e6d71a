/*
 * Keeps the daily date notification and the home-screen widgets in step with the calendar.
 * onReceive sends clock, boot and update broadcasts to runRollover and sends unlocks to a plain
 * widget refresh. runRollover stores today's yyyy-MM-dd key in shared preferences, so it does its
 * work at most once per date unless forced. It then starts WidgetRenderService and posts the
 * notification itself only when that service did not start in the foreground.
 * buildDateNotification builds the notification from DateNotificationArt bitmaps and a launch
 * intent flagged to refresh widgets.
 */
package app.pixely.pro

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Keeps the "today" date notification and every home-screen widget's date
 * correct:
 *
 * - On date, time and timezone changes, boot and app updates it runs the
 *   daily rollover, which re-renders the widgets and posts the date
 *   notification once per day.
 * - ACTION_USER_PRESENT refreshes every widget when the phone is unlocked.
 */
class DateRolloverReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // All five actions share one path, and the stored date key in runRollover decides
            // whether anything runs, so repeated broadcasts on the same date return early.
            Intent.ACTION_DATE_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> runRollover(context)
            Intent.ACTION_USER_PRESENT -> {
                // Cheap: just re-asserts every widget's current content.
                for (providerName in widgetProviders) {
                    // A provider name that widgetClass cannot resolve is skipped, and the loop
                    // goes on to the rest.
                    val cls = HomeWidgetChannel.widgetClass(context, providerName) ?: continue
                    PixelyWidgetProvider.updateAll(context, cls)
                }
            }
        }
    }

    companion object {
        const val PREFS = "pixely_date_rollover"
        const val KEY_LAST_DATE = "last_date"
        const val CHANNEL_ID = "pixely_daily_date"
        const val NOTIFICATION_ID = 777001
        const val EXTRA_REFRESH_WIDGETS = "pixely_refresh_widgets"

        /**
         * Names are turned into provider classes through HomeWidgetChannel.widgetClass; in this
         * class only the unlock path walks this list.
         */
        val widgetProviders = listOf(
            "PixelyPrayerWidget",
            "PixelyWeatherWidget",
            "PixelyWeatherDetailWidget",
            "PixelyDateWidget",
            "PixelyEventsWidget",
            "PixelyCalendarWidget",
            "PixelyTasksWidget",
            "PixelyRoutinesWidget",
            "PixelyQuoteWidget",
            "PixelyOccasionsWidget",
            "PixelyWeatherWideWidget",
            "PixelyCalendarWideWidget",
            "PixelyRoutinesWideWidget",
            "PixelyQuoteBannerWidget",
        )

        /** Local calendar date as yyyy-MM-dd — the rollover compares this to the last stored one. */
        fun todayKey(): String {
            // Uses the default timezone, so a timezone change can move the key to another date.
            // Calendar.MONTH is zero-based, so month index 2 is printed as 03.
            val now = Calendar.getInstance()
            return String.format(
                Locale.US,
                "%04d-%02d-%02d",
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH),
            )
        }

        /**
         * force skips the same-date check. The key is written before the service is started, so
         * the date counts as handled even if later steps fail.
         */
        fun runRollover(context: Context, force: Boolean = false) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val today = todayKey()
            // On first run the stored value is null, which never equals today, so the rollover
            // goes ahead.
            if (!force && prefs.getString(KEY_LAST_DATE, null) == today) return
            prefs.edit().putString(KEY_LAST_DATE, today).apply()

            // If the render service didn't start in the foreground, post the
            // date notification from here.
            if (WidgetRenderService.start(context) != RenderStart.FOREGROUND) {
                // Every start result other than FOREGROUND ends here, so the notification is still
                // posted.
                showDateNotification(context)
            }
        }

        fun showDateNotification(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // A fixed ID means each post replaces the earlier notification instead of stacking a
            // new one.
            nm.notify(NOTIFICATION_ID, buildDateNotification(context))
        }

        /**
         * The "new day" notification, rendered entirely natively with a custom
         * RemoteViews layout: a day badge and two date lines drawn as bitmaps.
         */
        fun buildDateNotification(context: Context): Notification {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists keeps the user's settings for it, so this
                // can run on every build.
                nm.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_ID,
                        "تاریخ روز",
                        NotificationManager.IMPORTANCE_LOW,
                    ).apply {
                        description = "اعلان تاریخ روز جدید و تازه\u200cسازی ویجت\u200cها"
                        // Low importance, with no sound, vibration or badge, keeps the daily post
                        // silent.
                        setSound(null, null)
                        enableVibration(false)
                        setShowBadge(false)
                    },
                )
            }

            val view = RemoteViews(context.packageName, R.layout.notification_date_rollover)
            val today = PersianDate.today()
            view.setImageViewBitmap(R.id.date_badge_image, DateNotificationArt.badge(context, today.dayNumber))
            view.setImageViewBitmap(R.id.date_lines_image, DateNotificationArt.dateLines(context, today.persian, today.gregorian))
            // getLaunchIntentForPackage can return null; then no PendingIntent is made, and
            // neither the refresh button nor the notification body has a click action.
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?.apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    putExtra(EXTRA_REFRESH_WIDGETS, true)
                }
            val pending = launch?.let {
                // With FLAG_UPDATE_CURRENT, a matching earlier PendingIntent with the same request
                // code gets this intent's extras. FLAG_IMMUTABLE is required when targeting API
                // 31+.
                PendingIntent.getActivity(
                    context,
                    NOTIFICATION_ID,
                    it,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            }
            // The same PendingIntent serves both the refresh button and the notification body.
            pending?.let { view.setOnClickPendingIntent(R.id.refresh_button, it) }

            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(context, CHANNEL_ID)
            } else {
                @Suppress("DEPRECATION") Notification.Builder(context)
            }
            // The same view serves as both the collapsed and expanded layout.
            // DecoratedCustomViewStyle keeps the system header and small icon around it.
            // setShowWhen(false) hides the timestamp even though when is set.
            builder
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setCustomContentView(view)
                .setCustomBigContentView(view)
                .setStyle(Notification.DecoratedCustomViewStyle())
                .setAutoCancel(true)
                .setShowWhen(false)
                .setWhen(Date().time)
            pending?.let { builder.setContentIntent(it) }
            return builder.build()
        }
    }
}
