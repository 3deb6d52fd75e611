/*
 * Renders AllAppsDestination inside a one-route NavHost on a 1280x720 dp screen. It registers an
 * activity in Robolectric's package manager and checks two things: tapping its tile starts that
 * component, and tapping the Wi-Fi chip starts the Wi-Fi settings action. Started intents are read
 * off the shadow activity in the order they were launched.
 */
package live.xproject.xplay.ui.apps

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import live.xproject.xplay.AllAppsDestination
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** The apps route: a TV app installed on the device is listed and launched; a settings chip opens its page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class AllAppsTest {
    /**
     * Launches an empty ComponentActivity that hosts the composition and supplies the package
     * manager being shadowed.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test fun anInstalledAppIsListedAndLaunched() {
        val app = ComponentName("com.example.tvapp", "com.example.tvapp.Main")
        shadowOf(rule.activity.packageManager).apply {
            // The ACTION_MAIN filter with the leanback launcher category lets a query for TV
            // launcher activities find this component.
            addActivityIfNotPresent(app).nonLocalizedLabel = "Example TV"
            addIntentFilterForActivity(app, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER) })
        }
        rule.setContent { val nav = rememberNavController(); NavHost(nav, "apps") { composable("apps") { AllAppsDestination(it, nav) } } }
        // The list appears some time after composition, so the test waits up to 30 seconds for the
        // label.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("Example TV")).fetchSemanticsNodes().isNotEmpty() }
        val started = shadowOf(rule.activity)

        // The tile above the label is what takes the click.
        rule.onNodeWithText("Example TV").onSiblings().filterToOne(hasClickAction()).performClick()
        // nextStartedActivity removes and returns the oldest started intent, so each assertion
        // consumes one launch.
        assertEquals(app, started.nextStartedActivity.component)

        rule.onNodeWithText("Wi-Fi").performClick()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started.nextStartedActivity.action)
    }
}
