package live.xproject.xplay.core

import android.content.Context
import android.content.res.Configuration

import java.util.Locale

/**
 * Per-app language: the chosen tag is persisted in SharedPreferences and
 * contexts are wrapped so their resources resolve to that locale.
 */
object LocaleManager {
    private const val PREFS = "xplay_prefs"
    private const val KEY_LANG = "app_language"

    /** The language tags offered in the picker; "" = follow the system language. */
    val supported: List<String> = listOf("", "en", "bs", "es", "de")

    fun getLanguage(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LANG, "") ?: ""

    fun setLanguage(context: Context, tag: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_LANG, tag).apply()
    }

    /** A context whose resources resolve to the chosen locale. */
    fun wrap(context: Context): Context {
        val tag = getLanguage(context)
        // A blank tag follows the system language and returns the context unchanged.
        if (tag.isBlank()) return context
        val locale = Locale.forLanguageTag(tag)
        // This changes the process-wide default locale, which also affects formatting outside
        // these resources.
        Locale.setDefault(locale)
        // Copies the configuration so the source context's own configuration isn't mutated.
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }
}
