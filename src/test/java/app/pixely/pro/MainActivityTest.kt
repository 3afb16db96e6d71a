/*
 * Launches MainActivity as the launcher would and checks two channels from the Dart end.
 * getWidgetLaunch reports the extras of whichever intent is current, including one delivered by
 * newIntent that also forces a rollover. The icon tests show that setIcon only records a choice
 * and that the launcher aliases are rewritten when the activity stops. They also cover rejected
 * names, a choice that is already active, and a stored pending icon that no icon uses.
 */
package app.pixely.pro

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val icon = "pixely/app_icon"
    /**
     * Reads the enabled state of the alias named MainActivity plus the suffix, for example
     * MainActivitySnow.
     */
    private fun alias(suffix: String) = app.packageManager.getComponentEnabledSetting(ComponentName(app, "app.pixely.pro.MainActivity$suffix"))

    @Test
    fun theLauncherOpensTheAppWhichHandsDartTheWidgetThatOpenedIt() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // targetActivity is set only on an activity-alias, so the launcher entry is an alias whose
        // target is MainActivity.
        assertEquals("app.pixely.pro.MainActivity", app.packageManager.resolveActivity(launch, 0)!!.activityInfo.targetActivity)
        val (controller, dart) = launchApp(Intent(launch).putExtra(PixelyWidgetProvider.EXTRA_WIDGET, "PixelyEventsWidget")
            .putExtra(PixelyWidgetProvider.EXTRA_PICK_EVENT, true))
        val extras = dart.call("pixely/widget_launch", "getWidgetLaunch").value as Map<*, *>
        assertEquals("PixelyEventsWidget", extras[PixelyWidgetProvider.EXTRA_WIDGET])
        assertEquals(true, extras[PixelyWidgetProvider.EXTRA_PICK_EVENT])

        // The date notification's tap: a new intent that asks for a refresh runs the rollover forced.
        DateRolloverReceiver.runRollover(app)
        // Today's rollover has run and its start is cleared, so a start seen later comes from the
        // forced run the new intent asks for.
        shadowOf(app as Application).clearStartedServices()
        controller.newIntent(Intent(launch).putExtra(PixelyWidgetProvider.EXTRA_SETUP_WIDGET, "PixelyWeatherWidget")
            .putExtra(DateRolloverReceiver.EXTRA_REFRESH_WIDGETS, true))
        val next = dart.call("pixely/widget_launch", "getWidgetLaunch").value as Map<*, *>
        assertEquals("PixelyWeatherWidget", next[PixelyWidgetProvider.EXTRA_SETUP_WIDGET])
        // The new intent carries no widget extra, so the earlier PixelyEventsWidget value is gone.
        assertNull(next[PixelyWidgetProvider.EXTRA_WIDGET])
        assertEquals(WidgetRenderService::class.java.name, shadowOf(app as Application).nextStartedService.component!!.className)
    }

    @Test
    fun theChosenIconIsAppliedWhenTheAppLeavesTheScreen() {
        val (controller, dart) = launchApp()
        // Sixteen icons are offered.
        assertEquals(16, (dart.call(icon, "availableIcons").value as List<*>).size)
        assertEquals("snow", dart.call(icon, "setIcon", mapOf("icon" to "snow")).value)
        assertEquals("snow", dart.call(icon, "getIcon").value)
        // setIcon alone leaves the Snow alias untouched.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, alias("Snow"))
        controller.pause().stop()
        // Stopping enables the chosen alias and disables the others; Default and Coral are checked
        // here.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, alias("Snow"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, alias("Default"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, alias("Coral"))
    }

    @Test
    fun iconRules() {
        val (controller, dart) = launchApp()
        assertEquals("unknown_icon", dart.call(icon, "setIcon", mapOf("icon" to "plaid")).error)
        assertEquals("unknown_icon", dart.call(icon, "setIcon", emptyMap<String, Any>()).error)
        // An unknown name and a missing icon argument are both refused, leaving the icon at
        // default.
        assertEquals("default", dart.call(icon, "getIcon").value)
        // A pending icon that is already active is dropped, with no alias rewritten.
        dart.call(icon, "setIcon", mapOf("icon" to "ocean"))
        controller.pause().stop()
        // After ocean was applied, Red is enabled directly. Ocean then stays the active choice, so
        // applying it again rewrites no alias and Red stays enabled.
        app.packageManager.setComponentEnabledSetting(ComponentName(app, "app.pixely.pro.MainActivityRed"),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
        dart.call(icon, "setIcon", mapOf("icon" to "ocean"))
        AppIconChannel.applyPendingIcon(app)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, alias("Red"))
        // A pending icon no longer known is dropped.
        app.getSharedPreferences("pixely_app_icon", Context.MODE_PRIVATE).edit().putString("pending_icon", "retired").commit()
        AppIconChannel.applyPendingIcon(app)
        assertNull(app.getSharedPreferences("pixely_app_icon", Context.MODE_PRIVATE).getString("pending_icon", null))
        // The unknown pending icon is removed and Ocean stays enabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, alias("Ocean"))
    }
}
