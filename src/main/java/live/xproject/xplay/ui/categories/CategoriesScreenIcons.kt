/*
 * Holds one shared composable that draws a white rounded back arrow, for use wherever a ready-made
 * back icon slot is needed.
 */
package live.xproject.xplay.ui.categories

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color

internal object CategoriesScreenIcons {

    /**
     * Created once and shared, so this lambda keeps the same identity across recompositions.
     */
    internal val backIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(229593430, false, @Composable {
        // "Back" is the icon's content description for accessibility, and the tint is fixed to
        // white rather than taken from the theme.
        Icon(Icons.Rounded.ArrowBack, "Back", tint = Color.White)
    }) as Function2<Composer, Int, Unit>
}
