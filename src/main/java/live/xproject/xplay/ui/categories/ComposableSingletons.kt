package live.xproject.xplay.ui.categories

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color

internal object `ComposableSingletons$CategoriesScreenKt` {

    /**
     * Created once and shared, so this lambda keeps the same identity across recompositions.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(229593430, false) { composer: Composer, changed: Int ->
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(229593430, changed, -1, "live.xproject.xplay.ui.categories.ComposableSingletons\$CategoriesScreenKt.lambda-1.<anonymous> (CategoriesScreen.kt:147)")
            }
            Icon(Icons.Rounded.ArrowBack, "Back", null, Color.White, composer, 3120, 4)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    } as Function2<Composer, Int, Unit>
}
