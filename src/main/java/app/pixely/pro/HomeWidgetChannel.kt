/*
 * Answers the Dart side's calls on one method channel by handing each to PixelyWidgetProvider,
 * TaskWidgetStore or WidgetRenderService and replying with their result. Calls that name a widget
 * first resolve the name to a provider class through widgetClass. If it does not resolve, they
 * fail with unknown_widget before any state is written. Art and setup flags are stored first and
 * every placed widget of that class is updated afterwards. A re-render request instead clears the
 * attempt record, queues the name and starts the render service. The object keeps no state of its
 * own: everything lives in shared preferences and the stores it calls.
 */
package app.pixely.pro

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Dart's way into the home widgets: the pending renders, the image folder, the rendered art, the
 * setup state, immediate re-renders and the tasks widget's list.
 */
object HomeWidgetChannel {
    /**
     * HomeWidgetChannelTest opens the channel under this same string.
     */
    private const val CHANNEL = "pixely/home_widget"

    /**
     * The handler keeps only the context passed in, which MainActivity gives as the application
     * context rather than the activity.
     */
    fun attach(context: Context, messenger: BinaryMessenger) {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "takePending" -> result.success(PixelyWidgetProvider.takePending(context))
                "imageDir" -> result.success(PixelyWidgetProvider.imageDir(context).absolutePath)
                "saveTasks" -> {
                    // A missing json argument is saved as an empty JSON array.
                    TaskWidgetStore.save(context, call.argument<String>("json") ?: "[]")
                    // The list is saved before the tasks widget is told it changed, so its refresh
                    // reads the new list.
                    PixelyTasksWidget.notifyListChanged(context)
                    result.success(true)
                }
                "saveListBounds" -> {
                    // A bound may arrive as either Int or Double, so it is read as Number and
                    // narrowed to Float, and a missing key becomes 0f. For example, 0.1 arrives as
                    // Double and is stored as 0.1f.
                    fun arg(key: String) = call.argument<Number>(key)?.toFloat() ?: 0f
                    TaskWidgetStore.saveListBounds(context, arg("left"), arg("top"), arg("right"), arg("bottom"), arg("aspect"))
                    result.success(true)
                }
                "takeToggles" -> result.success(TaskWidgetStore.takePendingToggles(context))
                "saveImage", "setNeedsSetup", "renderNow" -> {
                    // All three methods need a name that resolves to a PixelyWidgetProvider
                    // subclass. A null name, a name with no class and a non-provider class all end
                    // in the error below.
                    val name = call.argument<String>("widget")
                    val cls = name?.let { widgetClass(context, it) }
                    if (name == null || cls == null) {
                        result.error("unknown_widget", "Unknown widget: $name", null)
                        // Returning here skips the success reply at the end, so the call is
                        // answered exactly once.
                        return@setMethodCallHandler
                    }
                    when (call.method) {
                        "saveImage" -> {
                            // Theme defaults to light. When pages is non-null the pages form is
                            // stored and path is ignored.
                            saveImage(context, name, call.argument<String>("theme") ?: "light", call.argument<String>("path"), call.argument<List<String>>("pages"))
                            PixelyWidgetProvider.updateAll(context, cls)
                        }
                        "setNeedsSetup" -> {
                            // A missing needed flag counts as true.
                            PixelyWidgetProvider.setNeedsSetup(context, name, call.argument<Boolean>("needed") ?: true)
                            PixelyWidgetProvider.updateAll(context, cls)
                        }
                        else -> {
                            // Clearing the attempt first lets this render go ahead even when a
                            // render of the same widget was queued and taken just before.
                            PixelyWidgetProvider.clearAttempt(context, name)
                            PixelyWidgetProvider.enqueueRender(context, name)
                            // The started round's Dart side takes the queued names through
                            // takePending; the RenderStart result is not checked here.
                            WidgetRenderService.start(context)
                        }
                    }
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
    }

    /** One image, or several pages; each form clears the other. */
    private fun saveImage(context: Context, name: String, theme: String, path: String?, pages: List<String>?) {
        // One editor carries every write, so the removals and the new keys go out together in the
        // apply below.
        val edit = context.getSharedPreferences(PixelyWidgetProvider.PREFS, Context.MODE_PRIVATE).edit()
        if (pages != null) {
            // Dropping the single-image key makes the pages form the only one stored. For example,
            // two pages give a count of 2 and page keys for indexes 0 and 1.
            edit.remove(PixelyWidgetProvider.imageKey(name, theme))
                .putInt(PixelyWidgetProvider.pageCountKey(name, theme), pages.size)
            pages.forEachIndexed { i, page -> edit.putString(PixelyWidgetProvider.pageImageKey(name, theme, i), page) }
        } else {
            // Only the page count is removed; page keys left by an earlier pages save stay in
            // place.
            edit.remove(PixelyWidgetProvider.pageCountKey(name, theme))
                .putString(PixelyWidgetProvider.imageKey(name, theme), path)
        }
        // apply() updates the in-memory preferences at once and writes to disk later, so the
        // updateAll that follows already sees the new keys.
        edit.apply()
    }

    /** The provider class of that simple name in the app's package, null where there is none. */
    fun widgetClass(context: Context, name: String): Class<*>? = try {
        // The class must sit directly in the package named by packageName. A class that exists but
        // is not a provider, such as TaskWidgetStore, yields null.
        Class.forName("${context.packageName}.$name")
            .takeIf { PixelyWidgetProvider::class.java.isAssignableFrom(it) }
    } catch (_: ClassNotFoundException) {
        // A missing class is not thrown on; the caller reports the null as unknown_widget.
        null
    }
}
