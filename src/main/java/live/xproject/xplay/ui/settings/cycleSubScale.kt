package live.xproject.xplay.ui.settings

import live.xproject.xplay.data.prefs.AppPrefs

// Stores the step after the current index; an unknown index falls back to step 1.
internal suspend fun cycleSubScale(appPrefs: AppPrefs, steps: List<Float>, index: Int) {
    // With 4 steps, index 3 wraps to 0 and index -1 gives 1. Empty steps throws
    // ArithmeticException.
    val floatValue = steps[(if (index < 0) 1 else index + 1) % steps.size]
    appPrefs.setSubScale(floatValue)
}
