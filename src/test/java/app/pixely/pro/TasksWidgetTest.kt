/*
 * Checks the tasks home-screen widget under Robolectric. Tasks saved as JSON through
 * TaskWidgetStore feed the widget's list service. A toggle broadcast reorders them and queues the
 * task id and a redraw, and the list margins come from stored bounds fitted to the widget size.
 * Stored preferences carry the state from one step to the next.
 */
package app.pixely.pro

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics gives real bitmaps, so row widths can be asserted.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TasksWidgetTest {
    /**
     * Task 1 is open and tasks 2 and 3 are done; task 3 has no colour and still counts as a row.
     */
    private val tasks = """[{"id":1,"title":"Buy bread","color":-16711936,"done":false},
        {"id":2,"title":"Call home","color":-65536,"done":true},{"id":3,"title":"Run","done":true}]"""

    private fun ids() = TaskWidgetStore.load(app).map { it.id }
    private fun pendingToggles(raw: String): List<Int> {
        // commit writes synchronously, so the store parses the raw string that was just written.
        app.getSharedPreferences(PixelyWidgetProvider.PREFS, Context.MODE_PRIVATE).edit().putString("task_widget_pending_toggles", raw).commit()
        return TaskWidgetStore.pendingToggles(app)
    }

    @Test
    fun rowsAreDrawnAtTheWidgetSizeAndATapTogglesATask() {
        TaskWidgetStore.save(app, tasks)
        val manager = AppWidgetManager.getInstance(app)
        val host = shadowOf(manager)
        val id = host.createWidget(PixelyTasksWidget::class.java, R.layout.pixely_tasks_widget)
        val options = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 300)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200)
        }
        manager.updateAppWidgetOptions(id, options)
        host.getAppWidgetProviderFor(id).onAppWidgetOptionsChanged(app, manager, id, options)
        // A 200dp square panel centred in 300x200, the list inset by the default bounds.
        val margins = host.getViewFor(id).findViewById<android.view.View>(R.id.widget_list)!!.layoutParams as ViewGroup.MarginLayoutParams
        // Left and right margins match because the panel is centred: (300 - 200) / 2 = 50 dp on
        // each side before the inset.
        assertEquals(listOf(68, 60, 68, 14), listOf(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin))

        val intent = Intent(app, TaskListWidgetService::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val factory = Robolectric.buildService(TaskListWidgetService::class.java).create().get().onGetViewFactory(intent)
        factory.onDataSetChanged()
        assertEquals(3, factory.count)
        val row = factory.getViewAt(0).apply(app, FrameLayout(app))
        assertEquals(163, (row.findViewById<ImageView>(R.id.task_row_image)!!.drawable as BitmapDrawable).bitmap.width)

        // The toggle arrives as a broadcast, and idling the main looper delivers it.
        app.sendBroadcast(Intent(app, PixelyTasksWidget::class.java)
            .setAction(PixelyTasksWidget.ACTION_TOGGLE_TASK).putExtra(PixelyTasksWidget.EXTRA_TASK_ID, 3))
        shadowOf(Looper.getMainLooper()).idle()
        // Task 3, now open, moves ahead of the done task 2; its id stays pending and the widget is
        // queued for a render.
        assertEquals(listOf(1, 3, 2), ids())
        assertEquals(listOf(3), TaskWidgetStore.pendingToggles(app))
        assertTrue("PixelyTasksWidget" in PixelyWidgetProvider.takePending(app))
        assertEquals(WidgetRenderService::class.java.name, shadowOf(app as Application).nextStartedService.component!!.className)
    }

    @Test
    fun toggleRules() {
        TaskWidgetStore.save(app, tasks)
        // An unknown id changes neither the order nor the pending list.
        TaskWidgetStore.toggle(app, 9)
        assertEquals(listOf(1, 2, 3), ids())
        assertEquals(emptyList<Int>(), TaskWidgetStore.pendingToggles(app))
        // Toggling the same task twice cancels out: nothing stays pending and the order is as
        // saved.
        TaskWidgetStore.toggle(app, 1)
        TaskWidgetStore.toggle(app, 1)
        assertEquals(emptyList<Int>(), TaskWidgetStore.pendingToggles(app))
        assertEquals(listOf(1, 2, 3), ids())
        // Empty and non-numeric entries are dropped, and spaces around a number are allowed.
        assertEquals(listOf(1, 2), pendingToggles("1,,x, 2"))
        // Unparsable JSON loads as no tasks.
        TaskWidgetStore.save(app, "{not json")
        assertEquals(emptyList<Int>(), ids())
    }

    @Test
    fun listMarginsForAWideAndATallWidget() {
        // Bounds are fractions of a panel of aspect 2, width over height: 0.1 of its width at left
        // and right, and 0.2 and 0.1 of its height at top and bottom. For 300x100 the panel is
        // 200x100, offset 50 sideways, so left = 50 + 0.1 * 200 = 70 and top = 0.2 * 100 = 20. For
        // 200x300 it is offset 100 vertically, so top = 100 + 20 = 120 and bottom = 100 + 10 =
        // 110.
        TaskWidgetStore.saveListBounds(app, 0.1f, 0.2f, 0.1f, 0.1f, 2f)
        // Wide: the 2:1 panel fills the height of 300x100 and is centred.
        assertArrayEquals(floatArrayOf(70f, 20f, 70f, 10f), TaskWidgetStore.listMarginsDp(app, 300f, 100f), 1e-3f)
        // Tall: it fills the width of 200x300.
        assertArrayEquals(floatArrayOf(20f, 120f, 20f, 110f), TaskWidgetStore.listMarginsDp(app, 200f, 300f), 1e-3f)
    }

    @Test
    fun aTitleTooLongForItsRowIsEllipsized() {
        // The result must end in an ellipsis and measure within 60 px at this text size; a title
        // that already fits comes back unchanged.
        val paint = Paint().apply { textSize = 13f }
        val title = TextUtilsCompat.ellipsize("A very long task title that cannot fit", paint, 60f)
        assertTrue(title.endsWith("\u2026"))
        assertTrue(paint.measureText(title) <= 60f)
        assertEquals("Run", TextUtilsCompat.ellipsize("Run", paint, 60f))
    }
}
