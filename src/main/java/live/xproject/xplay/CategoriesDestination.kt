/*
 * Adapts the categories screen into a navigation destination, holding the NavHostController so the
 * screen needs only a callback.
 */
package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import live.xproject.xplay.ui.categories.CategoriesScreen

/**
 * CategoriesDestination — the browse-by-category screen. Back pops the stack.
 */
class CategoriesDestination(
    private val nav: NavHostController,
) {
    /**
     * Both parameters go unused, so this screen reads no route arguments.
     */
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        CategoriesScreen(
            onBack = { nav.popBackStack() }
        )
    }
}
