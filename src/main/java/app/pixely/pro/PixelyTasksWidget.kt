/*
 * Task-list widget: decorate attaches a per-widget list adapter backed by TaskListWidgetService
 * and a mutable broadcast template, so row taps come back to onReceive as ACTION_TOGGLE_TASK
 * carrying EXTRA_TASK_ID. placeList then sets the list's margins from the widget's maximum size
 * through TaskWidgetStore. onReceive handles only that toggle itself and passes every other action
 * to the parent provider. On a toggle it updates the store, has all placed task widgets re-query
 * their list, and queues a render.
 */
package app.pixely.pro

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.TypedValue
import android.widget.RemoteViews

class PixelyTasksWidget : PixelyWidgetProvider() {

    override val layoutId: Int get() = R.layout.pixely_tasks_widget

    override fun decorate(
        context: Context, views: RemoteViews,
        appWidgetManager: AppWidgetManager?, appWidgetId: Int
    ) {
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return

        // List rows come from TaskListWidgetService.
        val svc = Intent(context, TaskListWidgetService::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // Encoding the intent, extras included, into its data URI makes it differ per widget
            // id, so each placed widget gets its own list adapter instead of sharing one.
            data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
        }
        views.setRemoteAdapter(R.id.widget_list, svc)

        // Row taps fill in the task id and come back here as a toggle
        // broadcast; the template must be mutable to accept the fill-in.
        val toggle = Intent(context, PixelyTasksWidget::class.java).apply {
            action = ACTION_TOGGLE_TASK
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
        }
        // Request code and data both carry appWidgetId, so FLAG_UPDATE_CURRENT only ever replaces
        // the template of this same widget.
        val template = PendingIntent.getBroadcast(
            context, appWidgetId, toggle,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        views.setPendingIntentTemplate(R.id.widget_list, template)

        placeList(context, views, appWidgetManager, appWidgetId)
    }

    private fun placeList(
        context: Context, views: RemoteViews,
        appWidgetManager: AppWidgetManager?, appWidgetId: Int
    ) {
        val opts = appWidgetManager?.getAppWidgetOptions(appWidgetId)
        val w = opts?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0) ?: 0
        val h = opts?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0) ?: 0
        // Options are absent or zero until the host reports a size; in that case margins stay as
        // the layout defines them.
        if (w <= 0 || h <= 0) return
        // m holds left, top, right and bottom margins in dp.
        val m = TaskWidgetStore.listMarginsDp(context, w.toFloat(), h.toFloat())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setViewLayoutMargin(R.id.widget_list, RemoteViews.MARGIN_LEFT, m[0], TypedValue.COMPLEX_UNIT_DIP)
            views.setViewLayoutMargin(R.id.widget_list, RemoteViews.MARGIN_TOP, m[1], TypedValue.COMPLEX_UNIT_DIP)
            views.setViewLayoutMargin(R.id.widget_list, RemoteViews.MARGIN_RIGHT, m[2], TypedValue.COMPLEX_UNIT_DIP)
            views.setViewLayoutMargin(R.id.widget_list, RemoteViews.MARGIN_BOTTOM, m[3], TypedValue.COMPLEX_UNIT_DIP)
        } else {
            // Pre-S: padding in raw pixels.
            val d = context.resources.displayMetrics.density
            // The conversion truncates: 6 dp at density 2.75 gives 16.5, which is set as 16 px.
            views.setViewPadding(
                R.id.widget_list, (m[0] * d).toInt(), (m[1] * d).toInt(),
                (m[2] * d).toInt(), (m[3] * d).toInt()
            )
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_TOGGLE_TASK) {
            super.onReceive(context, intent)
            return
        }
        val id = intent.getIntExtra(EXTRA_TASK_ID, -1)
        // A missing extra yields -1, so broadcasts without a task id are dropped.
        if (id < 0) return
        // Flip the task, refresh the list and queue a render of this widget.
        TaskWidgetStore.toggle(context, id)
        notifyListChanged(context)
        enqueueRender(context, javaClass.simpleName)
        WidgetRenderService.start(context)
    }

    companion object {
        const val ACTION_TOGGLE_TASK = "app.pixely.pro.WIDGET_TOGGLE_TASK"
        const val EXTRA_TASK_ID = "pixely_task_id"

        fun notifyListChanged(context: Context) {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(
                ComponentName(context, PixelyTasksWidget::class.java)
            )
            // This makes hosts re-query the list adapter of every placed task widget; the call is
            // skipped when none is placed.
            if (ids.isNotEmpty())
                mgr.notifyAppWidgetViewDataChanged(ids, R.id.widget_list)
        }
    }
}
