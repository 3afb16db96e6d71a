/*
 * Hosts the Flutter UI and attaches three channels to its engine: icon, home widget, and a launch
 * channel that reports the current intent's extras. A new intent replaces the stored one, and an
 * intent asking for a widget refresh forces a date rollover, both on create and on a new intent.
 * Leaving the screen applies any icon chosen while it was open.
 */
package app.pixely.pro

import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/** The app's one screen: the Flutter UI, with the icon and widget channels attached. */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        AppIconChannel.attach(applicationContext, messenger)
        HomeWidgetChannel.attach(applicationContext, messenger)
        // Dart asks which widget, if any, opened the app.
        MethodChannel(messenger, LAUNCH_CHANNEL).setMethodCallHandler { call, result ->
            if (call.method == "getWidgetLaunch") {
                // The intent is read when the call arrives, so after onNewIntent the reply
                // describes the new one. Absent string extras come back null and the pick flag
                // false.
                result.success(mapOf(
                    PixelyWidgetProvider.EXTRA_WIDGET to intent.getStringExtra(PixelyWidgetProvider.EXTRA_WIDGET),
                    PixelyWidgetProvider.EXTRA_PICK_EVENT to intent.getBooleanExtra(PixelyWidgetProvider.EXTRA_PICK_EVENT, false),
                    PixelyWidgetProvider.EXTRA_SETUP_WIDGET to intent.getStringExtra(PixelyWidgetProvider.EXTRA_SETUP_WIDGET),
                ))
            } else {
                result.notImplemented()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        refreshIfAsked(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without this, getIntent keeps the first launch intent and getWidgetLaunch would report
        // its extras.
        setIntent(intent)
        refreshIfAsked(intent)
    }

    override fun onStop() {
        super.onStop()
        AppIconChannel.applyPendingIcon(applicationContext)
    }

    private fun refreshIfAsked(intent: Intent) {
        if (intent.getBooleanExtra(DateRolloverReceiver.EXTRA_REFRESH_WIDGETS, false)) {
            DateRolloverReceiver.runRollover(this, force = true)
        }
    }

    private companion object {
        const val LAUNCH_CHANNEL = "pixely/widget_launch"
    }
}
