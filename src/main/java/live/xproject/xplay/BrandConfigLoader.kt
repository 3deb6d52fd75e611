package live.xproject.xplay

import androidx.compose.ui.graphics.Color
import live.xproject.xplay.core.BrandCache
import live.xproject.xplay.core.Notices
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.core.SupportQr
import live.xproject.xplay.ui.components.supportLink
import live.xproject.xplay.ui.theme.BrandState
import live.xproject.xplay.ui.theme.setBrandAccent

/** Startup config fetch: a branded remote config is applied and cached, its portal servers are
 *  adopted and new notices are shown. Afterwards the stored theme accent is applied. Failures
 *  of either step are ignored. */
internal suspend fun loadBrandConfig(activity: MainActivity) {
    // Any exception ends this block early, skipping its later steps, including notices.
    runCatching {
        val cfg = ServiceLocator.config.load()
        if (BrandCache.isBranded(cfg)) {
            BrandState.apply(cfg)
            BrandCache.save(activity, cfg)
            SupportQr.keep(activity, supportLink(cfg.supportUrl))
            // An empty portal list falls back to the primary portal. If that is null too, an empty
            // list is adopted.
            ServiceLocator.xtream.adoptServers(cfg.portals.map { it.url }.ifEmpty { listOfNotNull(cfg.primaryPortal) })
        }
        // Runs for unbranded configs as well.
        Notices.showIfNew(activity, cfg)
    }
    // Apply the stored theme accent, if one is set
    runCatching {
        val accent = ServiceLocator.appPrefs.themeAccentOnce()
        // parseColor throws on a malformed string. The exception is absorbed, and the current
        // accent stays.
        if (accent.isNotBlank()) setBrandAccent(Color(android.graphics.Color.parseColor(accent)))
    }
}
