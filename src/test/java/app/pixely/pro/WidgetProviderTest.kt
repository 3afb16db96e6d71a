package app.pixely.pro

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WidgetProviderTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun art(name: String, w: Int, h: Int): String {
        val file = File(context.filesDir, name)
        file.outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.absolutePath
    }

    @Test
    fun placedWidgetShowsItsRenderedArt() {
        context.getSharedPreferences(PixelyWidgetProvider.PREFS, Context.MODE_PRIVATE).edit()
            .putString(PixelyWidgetProvider.imageKey("PixelyDateWidget", "light"), art("date.png", 400, 200)).commit()
        val host = shadowOf(AppWidgetManager.getInstance(context))
        val id = host.createWidget(PixelyDateWidget::class.java, R.layout.pixely_home_widget)
        val root = host.getViewFor(id)
        assertEquals(View.GONE, root.findViewById<View>(R.id.widget_placeholder)!!.visibility)
        assertNotNull(root.findViewById<ImageView>(R.id.widget_image)!!.drawable)
    }
}
