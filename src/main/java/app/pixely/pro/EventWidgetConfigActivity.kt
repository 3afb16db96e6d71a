/*
 * Setup screen for a newly placed events widget. It renders the widget at once, returns success
 * with the widget ID, and finishes. After LAUNCH_DELAY_MS it opens the app's launch activity with
 * a flag asking for an event pick. An absent or invalid widget ID cancels the placement instead.
 */
package app.pixely.pro

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

class EventWidgetConfigActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An intent without extras gives null here, which is folded into INVALID_APPWIDGET_ID.
        val appWidgetId = intent?.extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            ?: AppWidgetManager.INVALID_APPWIDGET_ID
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // RESULT_CANCELED tells the host not to add the widget.
            setResult(RESULT_CANCELED)
            finish()
            return
        }

        // Render the placed widget immediately, before the user selects an event.
        PixelyWidgetProvider.updateOne(this, PixelyEventsWidget::class.java, appWidgetId)
        // The result must carry the same widget ID for the host to accept the widget.
        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
        finish()
        // The launch is scheduled with the application context on the main looper, so it still
        // runs after this activity has finished.
        scheduleAppLaunch(applicationContext)
    }

    private fun scheduleAppLaunch(context: Context) {
        // Open the app after a short delay so the user can pick an event.
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                context.packageManager.getLaunchIntentForPackage(context.packageName)
                    ?.apply {
                        // NEW_TASK is required to start an activity from a non-activity context.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        putExtra(PixelyWidgetProvider.EXTRA_PICK_EVENT, true)
                    }
                    ?.let(context::startActivity)
            } catch (_: Exception) {
                // Launching the app is best-effort.
            }
        }, LAUNCH_DELAY_MS)
    }

    private companion object {
        const val LAUNCH_DELAY_MS = 1_200L
    }
}
