package app.pixely.pro

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService

/**
 * Paints each task row as a bitmap through TaskRowArt.
 */
private class TaskListFactory(
    private val context: Context,
    intent: Intent,
) : RemoteViewsService.RemoteViewsFactory {

    private val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
    private var tasks: List<WidgetTask> = emptyList()

    override fun onCreate() {}

    override fun onDataSetChanged() {
        tasks = TaskWidgetStore.load(context)
    }

    override fun onDestroy() { tasks = emptyList() }

    override fun getCount(): Int = tasks.size

    /**
     * A position past the current list returns an empty row rather than throwing.
     */
    override fun getViewAt(position: Int): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.pixely_task_row)
        val task = tasks.getOrNull(position) ?: return views

        // Rows render at the widget's current size, taken from its placement options.
        val manager = AppWidgetManager.getInstance(context)
        val density = context.resources.displayMetrics.density
        val maxW: Int
        val maxH: Int
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            val opts = manager.getAppWidgetOptions(appWidgetId)
            maxW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)
            maxH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)
        } else { maxW = 0; maxH = 0 }
        // Square fallback when options are missing.
        val widthDp = if (maxW > 0) maxW else 170
        val heightDp = if (maxH > 0) maxH else widthDp
        val artWidthDp = TaskWidgetStore.drawnWidthDp(context, widthDp.toFloat(), heightDp.toFloat())
        // Art is sized against a 160dp base and clamped; e.g. 240dp gives 1.5, 80dp clamps to 0.7.
        val scale = (artWidthDp / 160f).coerceIn(0.7f, 2.0f)

        // Feed the painter a frame exactly as wide as the list area between
        // its left and right bounds.
        val listBounds = TaskWidgetStore.listBounds(context)
        // listBounds holds fractions of the art width, index 0 left and 2 right; e.g. 200dp with
        // 0.1 and 0.1 at density 2 gives 320px.
        val rowPx = (artWidthDp * (1f - listBounds[0] - listBounds[2]) * density).toInt().coerceAtLeast(1)
        views.setImageViewBitmap(
            R.id.task_row_image,
            TaskRowArt.row(context, task.title, task.color, task.done, rowPx, scale),
        )
        views.setContentDescription(R.id.task_row_image, task.title)
        // Merged into the list's pending click template, so the tap carries this task's id.
        views.setOnClickFillInIntent(R.id.task_row_root, Intent().putExtra(PixelyTasksWidget.EXTRA_TASK_ID, task.id))
        return views
    }

    override fun getLoadingView(): RemoteViews? = null
    override fun getViewTypeCount(): Int = 1
    // Stable per task id.
    override fun getItemId(position: Int): Long = tasks.getOrNull(position)?.id?.toLong() ?: position.toLong()
    override fun hasStableIds(): Boolean = true
}

/** The tasks widget's list adapter service; the widget host binds it for each placed widget. */
class TaskListWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = TaskListFactory(applicationContext, intent)
}
