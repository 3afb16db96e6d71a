package app.pixely.pro

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: runs the app under Robolectric as a phone would. It does the host's part only: the
 * launcher opens the app, the boot broadcast goes out, the system starts the services asked for,
 * and the widget host places one widget of each provider. Then it prints what the app shows.
 * Run by name (README); the test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The launcher intent names an activity alias; resolving it gives the activity the alias
        // stands for, printed next to the alias.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val target = app.packageManager.resolveActivity(launch, 0)!!.activityInfo
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        println("Launcher icon ${launch.component?.className} opened ${target.targetActivity}: ${activity.javaClass.simpleName}, resumed")

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        // Receivers run only when the main looper is idled, so the boot broadcast has no effect
        // before this.
        shadowOf(Looper.getMainLooper()).idle()

        val host = shadowOf(AppWidgetManager.getInstance(app))
        for (name in DateRolloverReceiver.widgetProviders) {
            @Suppress("UNCHECKED_CAST")
            val cls = HomeWidgetChannel.widgetClass(app, name) as Class<out PixelyWidgetProvider>
            // The tasks widget has its own layout; every other provider shares the home widget
            // layout.
            val layout = if (cls == PixelyTasksWidget::class.java) R.layout.pixely_tasks_widget else R.layout.pixely_home_widget
            val view = host.getViewFor(host.createWidget(cls, layout))
            val placeholder = view.findViewById<TextView>(R.id.widget_placeholder)!!
            // A visible placeholder means the widget has no stored art yet.
            val state = if (placeholder.visibility == View.VISIBLE) "placeholder \"${placeholder.text}\"" else "rendered art"
            println("Widget $name: $state")
        }

        // The system starts the render service asked for, once, and hands it each start.
        val service = Robolectric.buildService(WidgetRenderService::class.java).create()
        var starts = 0
        // Each queued start goes to the one service instance with the next start id, as the system
        // would deliver it.
        while (shadowOf(app).nextStartedService != null) service.startCommand(0, ++starts)
        println("WidgetRenderService started $starts times, one render round running")
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (posted in shadowOf(nm).allNotifications) {
            val today = PersianDate.today()
            println("Notification on channel ${posted.channelId}: day ${today.dayNumber}, ${today.persian} / ${today.gregorian}")
        }
        // Sorted so the printed queue comes out in the same order every run.
        val pending = app.getSharedPreferences(PixelyWidgetProvider.PREFS, Context.MODE_PRIVATE)
            .getStringSet(PixelyWidgetProvider.KEY_PENDING, emptySet())!!.sorted()
        println("Queued renders (${pending.size}): ${pending.joinToString()}")
    }
}
