package live.xproject.xplay.ui.settings

import live.xproject.xplay.data.prefs.AppPrefs

// Stores the step after the current index; an unknown index falls back to step 2.
internal suspend fun cycleTextScale(appPrefs: AppPrefs, steps: List<Float>, index: Int) {
    // With 5 steps, index 4 wraps to 0 and index -1 gives 2. Empty steps throws
    // ArithmeticException.
    val floatValue = steps[(if (index < 0) 2 else index + 1) % steps.size]
    appPrefs.setTextScale(floatValue)
}
