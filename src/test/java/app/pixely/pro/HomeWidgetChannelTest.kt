/*
 * Calls HomeWidgetChannel from the Dart end of a launched app's engine and checks both the replies
 * and the stored state behind them. The first test follows a placed widget from the pending queue
 * to stored art and a hidden placeholder, then swaps between the single-image and pages forms. The
 * second covers setup flags, an immediate re-render, the tasks list, list bounds and toggles. The
 * third covers refusals of unknown widgets and methods.
 */
package app.pixely.pro

import android.app.Application
import android.appwidget.AppWidgetManager
import android.view.View
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeWidgetChannelTest {
    /**
     * Same string as HomeWidgetChannel's private channel name.
     */
    private val channel = "pixely/home_widget"

    @Test
    fun dartTakesThePendingRenderAndStoresItsArt() {
        val (_, dart) = launchApp()
        val host = shadowOf(AppWidgetManager.getInstance(app))
        val id = host.createWidget(PixelyDateWidget::class.java, R.layout.pixely_home_widget)
        // Once the widget is placed, takePending returns its simple name.
        assertEquals(listOf("PixelyDateWidget"), dart.call(channel, "takePending").value)
        val dir = dart.call(channel, "imageDir").value as String
        assertEquals(PixelyWidgetProvider.imageDir(app).absolutePath, dir)
        val image = art("home_widgets/date.png", 120, 120)
        assertEquals(true, dart.call(channel, "saveImage", mapOf("widget" to "PixelyDateWidget", "theme" to "light", "path" to image)).value)
        // Runs the update the channel sent, so the placeholder reflects the newly stored art.
        deliverUpdates()
        assertEquals(View.GONE, host.getViewFor(id).findViewById<View>(R.id.widget_placeholder)!!.visibility)

        // Pages replace the single image, and the other way round.
        dart.call(channel, "saveImage", mapOf("widget" to "PixelyDateWidget", "theme" to "light", "pages" to listOf(image, image)))
        // Two pages remove the single-image key and store a count of 2.
        assertNull(prefs().getString(PixelyWidgetProvider.imageKey("PixelyDateWidget", "light"), null))
        assertEquals(2, prefs().getInt(PixelyWidgetProvider.pageCountKey("PixelyDateWidget", "light"), 0))
        dart.call(channel, "saveImage", mapOf("widget" to "PixelyDateWidget", "theme" to "light", "path" to image))
        // Saving a path again removes the count, which reads back as the 0 default.
        assertEquals(0, prefs().getInt(PixelyWidgetProvider.pageCountKey("PixelyDateWidget", "light"), 0))
    }

    @Test
    fun setupRerenderTasksBoundsAndToggles() {
        val (_, dart) = launchApp()
        dart.call(channel, "setNeedsSetup", mapOf("widget" to "PixelyWeatherWidget", "needed" to true))
        assertTrue(PixelyWidgetProvider.needsSetup(app, "PixelyWeatherWidget"))

        // An immediate re-render passes the attempt window.
        PixelyWidgetProvider.enqueueRender(app, "PixelyQuoteWidget")
        PixelyWidgetProvider.takePending(app)
        // The queue is emptied and earlier starts are cleared, so what is seen below comes from
        // renderNow alone.
        shadowOf(app as Application).clearStartedServices()
        dart.call(channel, "renderNow", mapOf("widget" to "PixelyQuoteWidget"))
        // renderNow queued the name again after it had just been taken.
        assertEquals(listOf("PixelyQuoteWidget"), PixelyWidgetProvider.takePending(app))
        assertEquals(WidgetRenderService::class.java.name, shadowOf(app as Application).nextStartedService.component!!.className)

        dart.call(channel, "saveTasks", mapOf("json" to """[{"id":4,"title":"Read","color":1,"done":false}]"""))
        assertEquals(listOf(WidgetTask(4, "Read", 1, false)), TaskWidgetStore.load(app))
        dart.call(channel, "saveListBounds", mapOf("left" to 0.1, "top" to 0.2, "right" to 0.1, "bottom" to 0.05, "aspect" to 2.0))
        // Doubles arrive and come back as Floats. The aspect is sent, but only the four edges are
        // compared.
        assertArrayEquals(floatArrayOf(0.1f, 0.2f, 0.1f, 0.05f), TaskWidgetStore.listBounds(app), 1e-6f)
        TaskWidgetStore.toggle(app, 4)
        // Toggling task 4 queues its id, and takeToggles returns it and clears the queue, as the
        // empty pendingToggles shows.
        assertEquals(listOf(4), dart.call(channel, "takeToggles").value)
        assertEquals(emptyList<Int>(), TaskWidgetStore.pendingToggles(app))
    }

    @Test
    fun unknownWidgetOrMethodIsRefused() {
        val (_, dart) = launchApp()
        // No class of that name exists in the package.
        assertEquals("unknown_widget", dart.call(channel, "renderNow", mapOf("widget" to "PixelyNoSuchWidget")).error)
        // TaskWidgetStore exists but is not a PixelyWidgetProvider, so it is refused too.
        assertEquals("unknown_widget", dart.call(channel, "setNeedsSetup", mapOf("widget" to "TaskWidgetStore")).error)
        // The refused calls queued nothing.
        assertTrue(PixelyWidgetProvider.takePending(app).isEmpty())
        // A method the handler does not know falls through to notImplemented.
        assertTrue(dart.call(channel, "noSuchMethod").notImplemented)
    }
}
