package app.pixely.pro

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import java.io.File

val app: Context get() = RuntimeEnvironment.getApplication()

fun prefs(): android.content.SharedPreferences = app.getSharedPreferences(PixelyWidgetProvider.PREFS, Context.MODE_PRIVATE)

/** An image file of the given size, as Dart would render it. */
fun art(name: String, width: Int, height: Int): String {
    val file = File(app.filesDir, name)
    // A blank bitmap is enough; only the file and its size matter to the widgets.
    file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file.absolutePath
}

/** The app's context where the system refuses a foreground service start. */
val refusing: Context get() = object : ContextWrapper(app) {
    // Throws as the system does when it refuses; every other call goes to the app as usual.
    override fun startForegroundService(service: Intent) = throw IllegalStateException("refused")
}

/** One answer to a call from Dart's end of a channel. */
class Answer {
    var value: Any? = null
    var error: String? = null
    var notImplemented = false
}

/**
 * The answer is read as soon as invokeMethod returns, so this needs the reply to arrive before
 * then.
 */
fun BinaryMessenger.call(channel: String, method: String, args: Any? = null): Answer {
    val answer = Answer()
    MethodChannel(this, channel).invokeMethod(method, args, object : MethodChannel.Result {
        override fun success(result: Any?) { answer.value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer.error = errorCode }
        override fun notImplemented() { answer.notImplemented = true }
    })
    return answer
}

/** The launcher opens the app; the Dart end of its engine plays the Dart half. */
fun launchApp(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): Pair<ActivityController<MainActivity>, BinaryMessenger> {
    var dart: BinaryMessenger? = null
    // Keeps the messenger of the engine that runs "main"; dart!! fails if the activity never
    // started it.
    DartExecutor.registerDartProgram("main") { dart = it }
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    return controller to dart!!
}

/**
 * Delivers the widget updates sent so far to their own provider, as the system does: Robolectric
 * hands an explicit broadcast to every receiver whose filter takes its action as well.
 */
fun deliverUpdates() {
    shadowOf(Looper.getMainLooper()).idle()
    val shadow = shadowOf(app as Application)
    // Only updates with a component are taken, and each goes to that class alone, not to every
    // matching receiver.
    for (intent in shadow.broadcastIntents.filter { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE && it.component != null }) {
        (Class.forName(intent.component!!.className).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, intent)
    }
    // Cleared so the next call does not deliver the same updates again.
    shadow.clearBroadcastIntents()
}
