package live.xproject.xplay.core

import android.content.Context
import androidx.compose.ui.graphics.Color
import live.xproject.xplay.data.model.RemoteConfig
import live.xproject.xplay.ui.theme.BrandState

/**
 * Last-known-good branding, persisted so the app can render with the
 * brand colors before the remote config is available.
 */
object BrandCache {
    private const val FILE = "xplay_brand"

    /**
     * Blank or unparseable values become null instead of throwing.
     */
    private fun parseColor(v: String?): Color? =
        v?.takeIf { it.isNotBlank() }?.let { runCatching { Color(android.graphics.Color.parseColor(it.trim())) }.getOrNull() }

    /** True when the config carries branding (i.e. not a pure fallback). */
    fun isBranded(cfg: RemoteConfig): Boolean =
        !cfg.accent.isNullOrBlank() || !cfg.theme.isNullOrBlank() || !cfg.cBg.isNullOrBlank()

    /** Persist the branding from a fresh config; ignored when not branded. */
    fun save(context: Context, cfg: RemoteConfig) {
        // An unbranded config never overwrites the last-known-good palette.
        if (!isBranded(cfg)) return
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().apply {
            // Missing fields are stored as empty strings, which apply() reads back as null.
            putString("theme", cfg.theme.orEmpty())
            putString("accent", cfg.accent.orEmpty())
            putString("accent2", cfg.accent2.orEmpty())
            putString("bg", cfg.cBg.orEmpty())
            putString("surface", cfg.cSurface.orEmpty())
            putString("surface2", cfg.cSurface2.orEmpty())
            putString("text", cfg.cText.orEmpty())
            putString("muted", cfg.cMuted.orEmpty())
            putString("support", cfg.supportUrl.orEmpty())
            // The write is asynchronous; a read right after may still see the old values.
            apply()
        }
    }

    /** Feed the cached palette into the global [BrandState] before first paint. */
    fun apply(context: Context) {
        // With nothing saved, every color is null and BrandState gets no palette.
        val sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        BrandState.preload(
            themeName = sp.getString("theme", null)?.takeIf { it.isNotBlank() },
            accent = parseColor(sp.getString("accent", null)),
            accent2 = parseColor(sp.getString("accent2", null)),
            bg = parseColor(sp.getString("bg", null)),
            surface = parseColor(sp.getString("surface", null)),
            surface2 = parseColor(sp.getString("surface2", null)),
            text = parseColor(sp.getString("text", null)),
            muted = parseColor(sp.getString("muted", null)),
            support = sp.getString("support", ""),
        )
    }
}
