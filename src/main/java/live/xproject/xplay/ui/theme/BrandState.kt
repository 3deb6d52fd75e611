package live.xproject.xplay.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.model.RemoteConfig

/**
 * The remote brand override, observable by Compose. Seeded via [preload] and updated from a
 * remote config via [apply].
 */
object BrandState {
    /** null until a remote config is applied. */
    var appName: String? by mutableStateOf(null); private set
    var tagline: String? by mutableStateOf(null); private set
    var accent: Color? by mutableStateOf(null); private set
    var theme: String? by mutableStateOf(null); private set
    var logoUrl: String? by mutableStateOf(null); private set
    var loginBgUrl: String? by mutableStateOf(null); private set
    /** RSS ticker — set only when the toggle is on AND a URL is set. */
    var rssUrl: String? by mutableStateOf(null); private set
    var rssText: String? by mutableStateOf(null); private set
    /** Sports-results banner switch (`sports_on` in the config). */
    var sportsOn: Boolean by mutableStateOf(false)
    /** Restore-purchases switch. */
    var restoreOn: Boolean by mutableStateOf(false); private set
    var supportUrl: String? by mutableStateOf(null); private set

    /**
     * A blank or unparseable value yields null instead of throwing, so that token falls back to
     * its bundled default.
     */
    private fun hex(v: String?): Color? =
        if (v.isNullOrBlank()) null else runCatching { Color(android.graphics.Color.parseColor(v.trim())) }.getOrNull()

    /** Seeds the theme, accent colours, panel palette and support URL. */
    fun preload(
        themeName: String?, accent: Color?, accent2: Color?, bg: Color?, surface: Color?,
        surface2: Color?, text: Color?, muted: Color?, support: String? = null,
    ) {
        this.theme = themeName
        this.accent = accent
        setBrandAccent(accent, accent2)
        setBrandTheme(bg, surface, surface2, text, muted)
        // A blank support string means no support link.
        this.supportUrl = support?.takeIf { it.isNotBlank() }
    }

    /** Apply a remote config. */
    fun apply(cfg: RemoteConfig) {
        // Blank strings count as unset here and below, leaving the bundled value in place.
        appName = cfg.appName.takeIf { it.isNotBlank() }
        tagline = cfg.tagline?.takeIf { it.isNotBlank() }
        // A malformed accent, blank included, is caught and becomes null, which resets the accent
        // to its default.
        val a1 = cfg.accent?.let { runCatching { Color(android.graphics.Color.parseColor(it.trim())) }.getOrNull() }
        val a2 = cfg.accent2?.takeIf { it.isNotBlank() }
            ?.let { runCatching { Color(android.graphics.Color.parseColor(it.trim())) }.getOrNull() }
        accent = a1
        // A null a2 makes setBrandAccent derive the highlight from a1.
        setBrandAccent(a1, a2)
        theme = cfg.theme?.takeIf { it.isNotBlank() }
        // All five panel colours are replaced on every apply, so a field missing here reverts that
        // token even if preload set it.
        setBrandTheme(hex(cfg.cBg), hex(cfg.cSurface), hex(cfg.cSurface2), hex(cfg.cText), hex(cfg.cMuted))
        logoUrl = cfg.logoUrl?.takeIf { it.isNotBlank() }
        loginBgUrl = cfg.loginBgUrl?.takeIf { it.isNotBlank() }
        // RSS ticker: show only when the switch is on and a URL is actually set.
        rssUrl = cfg.rssUrl?.takeIf { it.isNotBlank() && cfg.rssOn }
        rssText = cfg.rssText?.takeIf { it.isNotBlank() && cfg.rssOn }
        sportsOn = cfg.sportsOn
        // Digital X stays off regardless of the config's switch.
        ServiceLocator.xtream.dxEnabled = false
        restoreOn = cfg.restore
        supportUrl = cfg.supportUrl?.takeIf { it.isNotBlank() }
    }
}
