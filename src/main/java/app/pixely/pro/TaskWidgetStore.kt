package app.pixely.pro

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistence for the Tasks home-screen widget: the task list and the queue
 * of toggles made from the widget that are still pending.
 */
internal object TaskWidgetStore {
    private const val KEY_TASKS = "task_widget_items"
    private const val KEY_PENDING = "task_widget_pending_toggles"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PixelyWidgetProvider.PREFS, Context.MODE_PRIVATE)

    fun save(context: Context, json: String) {
        prefs(context).edit().putString(KEY_TASKS, json).apply()
    }

    fun load(context: Context): List<WidgetTask> {
        val raw = prefs(context).getString(KEY_TASKS, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    // Non-object entries are skipped rather than failing the whole list.
                    val o = arr.optJSONObject(i) ?: continue
                    add(WidgetTask(
                        id = o.optInt("id", -1),
                        title = o.optString("title", ""),
                        color = o.optInt("color", 0xFF4CAF50.toInt()),
                        done = o.optBoolean("done", false),
                    ))
                }
            }.filter { it.id >= 0 }
        } catch (_: Exception) {
            // Corrupt JSON yields an empty list instead of throwing into the widget.
            emptyList()
        }
    }

    /** Flip a task locally (so the widget updates instantly) and queue the toggle. */
    fun toggle(context: Context, taskId: Int) {
        val tasks = load(context)
        // An unknown id changes nothing and queues nothing.
        if (tasks.none { it.id == taskId }) return
        // Optimistic local flip so the next render shows it immediately, then
        // re-sort with undone tasks first.
        val flipped = tasks.map { if (it.id == taskId) it.copy(done = !it.done) else it }
            .sortedBy { it.done }
        val arr = JSONArray()
        flipped.forEach { t ->
            arr.put(JSONObject()
                .put("id", t.id).put("title", t.title)
                .put("color", t.color).put("done", t.done))
        }
        prefs(context).edit().putString(KEY_TASKS, arr.toString()).apply()
        // The queue is written after the list; both writes are asynchronous apply() calls.
        queueToggle(context, taskId)
    }

    private const val KEY_LIST_LEFT = "task_widget_list_left"
    private const val KEY_LIST_TOP = "task_widget_list_top"
    private const val KEY_LIST_RIGHT = "task_widget_list_right"
    private const val KEY_LIST_BOTTOM = "task_widget_list_bottom"
    private const val KEY_ASPECT = "task_widget_aspect"

    /**
     * Remember the rendered list's bounds (as fractions of the panel) plus
     * the panel aspect ratio.
     */
    fun saveListBounds(
        context: Context, left: Float, top: Float, right: Float, bottom: Float, aspect: Float,
    ) {
        prefs(context).edit()
            .putFloat(KEY_LIST_LEFT, left).putFloat(KEY_LIST_TOP, top)
            .putFloat(KEY_LIST_RIGHT, right).putFloat(KEY_LIST_BOTTOM, bottom)
            .putFloat(KEY_ASPECT, aspect)
            .apply()
    }

    fun aspect(context: Context): Float =
        prefs(context).getFloat(KEY_ASPECT, 1f).let { if (it > 0f) it else 1f }

    /** List rect in dp for the panel fitted and centered in the given widget canvas. */
    fun listMarginsDp(context: Context, widthDp: Float, heightDp: Float): FloatArray {
        val m = listBounds(context)
        val aspect = aspect(context)
        var drawnW = widthDp
        // Fit the panel inside the canvas. Example: 300×200 dp with aspect 2 gives 300×150, offset
        // dy 25.
        var drawnH = widthDp / aspect
        if (drawnH > heightDp) {
            drawnH = heightDp
            drawnW = heightDp * aspect
        }
        val dx = (widthDp - drawnW) / 2f
        val dy = (heightDp - drawnH) / 2f
        return floatArrayOf(
            dx + m[0] * drawnW, dy + m[1] * drawnH,
            dx + m[2] * drawnW, dy + m[3] * drawnH,
        )
    }

    /** Width (dp) of the panel's drawn width inside a stage of this size. */
    fun drawnWidthDp(context: Context, widthDp: Float, heightDp: Float): Float {
        val aspect = aspect(context)
        // Same fit test as listMarginsDp, returning only the width.
        return if (widthDp / aspect > heightDp) heightDp * aspect else widthDp
    }

    /** (left, top, right, bottom) insets as fraction of the panel's dimension. */
    fun listBounds(context: Context): FloatArray {
        val p = prefs(context)
        return floatArrayOf(
            p.getFloat(KEY_LIST_LEFT, 0.09f),
            p.getFloat(KEY_LIST_TOP, 0.30f),
            p.getFloat(KEY_LIST_RIGHT, 0.09f),
            p.getFloat(KEY_LIST_BOTTOM, 0.07f),
        )
    }

    private fun queueToggle(context: Context, taskId: Int) {
        val pending = pendingToggles(context).toMutableList()
        // Toggling the same item twice cancels out; keep the queue minimal.
        if (!pending.remove(taskId)) pending.add(taskId)
        prefs(context).edit()
            .putString(KEY_PENDING, pending.joinToString(","))
            .apply()
    }

    fun pendingToggles(context: Context): List<Int> {
        val raw = prefs(context).getString(KEY_PENDING, null) ?: return emptyList()
        if (raw.isEmpty()) return emptyList()
        // Empty or non-numeric pieces are dropped.
        return raw.split(",").mapNotNull { it.trim().toIntOrNull() }
    }

    fun takePendingToggles(context: Context): List<Int> {
        val pending = pendingToggles(context)
        if (pending.isNotEmpty()) {
            // The read and the clear are separate steps, so a toggle queued between them is
            // removed without being returned.
            prefs(context).edit().remove(KEY_PENDING).apply()
        }
        return pending
    }
}

/** One row of the tasks widget, as Dart stores it. */
data class WidgetTask(val id: Int, val title: String, val color: Int, val done: Boolean)
