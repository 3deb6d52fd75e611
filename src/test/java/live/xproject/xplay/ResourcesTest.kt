/*
 * Loads the app's resources under a plain Application, so none of the app's own start-up runs. It
 * checks that strings, a colour, a style, a drawable and a library string all resolve, and that
 * the generated ids equal the ids found by name.
 */
package live.xproject.xplay

import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ResourcesTest {
    @Test fun appResourcesResolveWithTheirCommittedIds() {
        val ctx = RuntimeEnvironment.getApplication()
        // The run must simulate API level 35.
        assertEquals(35, android.os.Build.VERSION.SDK_INT)
        assertEquals("XPlay", ctx.getString(R.string.app_name))
        assertEquals(R.string.trial_banner_price, ctx.resources.getIdentifier("trial_banner_price", "string", ctx.packageName))
        // The result must contain the passed argument, so the resource keeps its format
        // placeholder.
        assertTrue(ctx.getString(R.string.trial_banner_price, "40 €").contains("40 €"))
        assertEquals(0xFF000000.toInt(), ContextCompat.getColor(ctx, R.color.black))
        // The style's dotted name maps to the underscored R field.
        assertEquals(R.style.Theme_XPlay_Splash, ctx.resources.getIdentifier("Theme.XPlay.Splash", "style", ctx.packageName))
        assertTrue(ctx.resources.getDrawable(R.drawable.xplay_emblem, null) != null)
        assertTrue(ctx.getString(androidx.media3.ui.R.string.exo_controls_play_description).isNotEmpty())
    }
}
