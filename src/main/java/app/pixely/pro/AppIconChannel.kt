package app.pixely.pro

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * نام‌های آیکون مثل `snow` → alias `<pkg>.MainActivitySnow`. `default` → alias پیش‌فرض.
 * فقط یک alias فعال است؛ دیگران `DISABLED` می‌شوند.
 *
 * تنظیم فقط «درخواست تغییر» را در SharedPreferences ذخیره می‌کند؛
 * [applyPendingIcon] بعداً alias جدید را فعال می‌کند.
 */
object AppIconChannel {
    /**
     * Method-channel name; it has to match the name used on the Dart side, or every call falls
     * through unanswered.
     */
    private const val CHANNEL = "pixely/app_icon"
    private const val PREFS = "pixely_app_icon"
    private const val KEY_PENDING = "pending_icon"
    /**
     * Alias class names are built as package + this prefix + suffix, e.g. "app.pixely.pro" +
     * ".MainActivity" + "Snow".
     */
    private const val ALIAS_PREFIX = ".MainActivity"

    // key (کوتاه) → suffix کلاس alias
    private val ALIASES = linkedMapOf(
        "default" to "Default",
        "snow" to "Snow",
        "ocean" to "Ocean",
        "lime" to "Lime",
        "red" to "Red",
        "mosaic" to "Mosaic",
        "peach" to "Peach",
        "pink" to "Pink",
        "sunny" to "Sunny",
        "azure" to "Azure",
        "tangerine" to "Tangerine",
        "minimal" to "Minimal",
        "cream" to "Cream",
        "violet" to "Violet",
        "cobalt" to "Cobalt",
        "coral" to "Coral",
    )

    /**
     * Registers the handler on the given messenger. setIcon only records the choice, so the
     * launcher icon stays unchanged until applyPendingIcon runs.
     */
    fun attach(context: Context, messenger: BinaryMessenger) {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "setIcon" -> {
                    val key = call.argument<String>("icon")
                    // A missing or unlisted key is rejected before anything is stored, so a
                    // pending value written here is always a known key.
                    if (key == null || !ALIASES.containsKey(key)) {
                        result.error("unknown_icon", "آیکون ناشناخته: $key", null)
                        return@setMethodCallHandler
                    }
                    setPending(context, key)
                    result.success(key)
                }
                "getIcon" -> result.success(selectedIcon(context))
                "availableIcons" -> result.success(ALIASES.keys.toList())
                else -> result.notImplemented()
            }
        }
    }

    /**
     * اگر تغییر آیکون در انتظار است، alias مربوطه را فعال می‌کند.
     */
    fun applyPendingIcon(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // With nothing pending there is nothing to do. A stored key that is no longer in ALIASES
        // is dropped instead of retried on every call.
        val key = prefs.getString(KEY_PENDING, null) ?: return
        if (!ALIASES.containsKey(key)) {
            prefs.edit().remove(KEY_PENDING).apply()
            return
        }
        // Asking for the icon that is already active only clears the request, so no component
        // state is rewritten.
        if (key == activeIcon(context)) {
            prefs.edit().remove(KEY_PENDING).apply()
            return
        }
        try {
            applyIcon(context, key)
            // فقط بعد از اعمال موفق، درخواست رو پاک کن؛ وگرنه فراخوانی
            // بعدی دوباره سعی می‌کنه.
            prefs.edit().remove(KEY_PENDING).apply()
        } catch (_: Exception) {
            // رزرو برای تلاش بعدی
        }
    }

    private fun setPending(context: Context, key: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_PENDING, key).apply()
    }

    /** کلید آیکونی که کاربر انتخاب کرده (حتی اگر هنوز اعمال نشده) برمی‌گرداند. */
    private fun selectedIcon(context: Context): String {
        val pending = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_PENDING, null)
        // A pending choice takes priority over the launcher's current alias, so the UI shows the
        // selection before it is applied.
        if (pending != null && ALIASES.containsKey(pending)) return pending
        return activeIcon(context)
    }

    /** کلید alias فعالی که لانچر الان نشون میده برمی‌گرداند. */
    private fun activeIcon(context: Context): String {
        val pm = context.packageManager
        // Iterates in insertion order, so the first alias with an explicit ENABLED state wins. A
        // component still in its manifest default state never matches.
        for ((key, suffix) in ALIASES) {
            try {
                val state = pm.getComponentEnabledSetting(componentNameFor(context, suffix))
                // فقط alias با وضعیت ENABLED صریح فعال حساب می‌شه
                if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) return key
            } catch (_: IllegalArgumentException) { /* alias وجود نداره */ }
        }
        // default به طور پیش‌فرض همون alias فعال هست
        return ALIASES.keys.first()
    }

    private fun componentNameFor(context: Context, suffix: String): ComponentName {
        val pkg = context.packageName
        return ComponentName(pkg, "$pkg$ALIAS_PREFIX$suffix")
    }

    private fun applyIcon(context: Context, key: String) {
        val pm = context.packageManager
        val targetSuffix = ALIASES.getValue(key)
        // The target is enabled before the others are disabled, so at no point are all aliases
        // disabled at once. If an exception happens partway, the pending key stays and the next
        // call retries.
        pm.setComponentEnabledSetting(
            componentNameFor(context, targetSuffix),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
        // Every other alias is explicitly set to DISABLED, which keeps at most one alias enabled.
        for ((k, suffix) in ALIASES) {
            if (k == key) continue
            pm.setComponentEnabledSetting(
                componentNameFor(context, suffix),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
        }
    }
}
