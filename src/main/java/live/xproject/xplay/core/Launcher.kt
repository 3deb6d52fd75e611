package live.xproject.xplay.core

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.provider.Settings

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Default-launcher ("set as TV home") support and installed-app helpers.
 */
object Launcher {

    /** Counter of HOME presses received by the app. */
    val homePresses = MutableStateFlow(0L)

    /** The manifest alias that makes this app a HOME launcher. */
    private fun homeAlias(ctx: Context) =
        ComponentName(ctx, "live.xproject.xplay.HomeLauncherActivity")

    /** True while this app resolves as the TV's home app. */
    fun isDefaultHome(ctx: Context): Boolean = try {
        val resolved = ctx.packageManager.resolveActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            PackageManager.MATCH_DEFAULT_ONLY,
        )
        // With no default chosen, the system resolver answers, so this is false.
        resolved?.activityInfo?.packageName == ctx.packageName
    } catch (_: Throwable) {
        false
    }

    /** True when the HOME alias is explicitly enabled. */
    fun isHomeEnabled(ctx: Context): Boolean = try {
        // The DEFAULT state counts as false here, even if the manifest enables the alias.
        ctx.packageManager.getComponentEnabledSetting(homeAlias(ctx)) ==
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
    } catch (_: Throwable) {
        false
    }

    /** Enables or disables the HOME alias without killing the app. */
    fun setHomeEnabled(ctx: Context, on: Boolean) {
        try {
            ctx.packageManager.setComponentEnabledSetting(
                homeAlias(ctx),
                if (on) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP,
            )
        } catch (_: Throwable) {
        }
    }

    /**
     * Returns true if this app is already the home app. When no home app is chosen
     * yet (the system resolver answers), opens the home chooser and returns whether
     * that succeeded; otherwise returns false.
     */
    fun askForHome(ctx: Context): Boolean {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val current = runCatching {
            ctx.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
                ?.activityInfo?.packageName
        }.getOrNull()
        if (current == ctx.packageName) return true
        // Only the system resolver's package ("android") means no home app is chosen yet. If
        // another launcher is already the default, this returns false without opening the chooser.
        if (current != "android") return false
        return try {
            // NEW_TASK lets this start from a context that isn't an Activity.
            ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (_: Throwable) {
            false
        }
    }

    /** Opens the given settings action, falling back to the main settings screen. */
    fun openSystem(ctx: Context, action: String) {
        // firstOrNull stops at the first start that succeeds. If both fail, nothing opens.
        listOf(action, Settings.ACTION_SETTINGS).firstOrNull { a -> try {
            ctx.startActivity(
                Intent(a).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ); true
        } catch (_: Throwable) {
            false
        } }
    }

    /** A launchable installed app. */
    data class AppEntry(
        val label: String,
        val packageName: String,
        val icon: Drawable?,
        val banner: Drawable?,
    )

    /** Enumerate installed leanback/launcher apps (deduplicated per package), sorted by label. */
    fun installedApps(ctx: Context): List<AppEntry> {
        val pm = ctx.packageManager
        val me = ctx.packageName
        val apps = LinkedHashMap<String, AppEntry>()

        fun collect(category: String, tv: Boolean) {
            val resolves = runCatching {
                @Suppress("DEPRECATION")
                pm.queryIntentActivities(
                    Intent(Intent.ACTION_MAIN).addCategory(category), 0
                )
            }.getOrElse { emptyList() }
            for (r in resolves) {
                val info = r.activityInfo ?: continue
                val pkg = info.packageName ?: continue
                // Keyed by package, so an app with several launcher activities shows once, using
                // the first one resolved.
                if (pkg == me || pkg in apps) continue // skip self & dups
                // Falls back to the package name when the label can't load.
                val label = runCatching { r.loadLabel(pm).toString() }.getOrDefault(pkg)
                val icon = runCatching { r.loadIcon(pm) }.getOrNull()
                val banner = if (tv) {
                    // Prefers the activity's own banner, then the application's.
                    runCatching { r.activityInfo.loadBanner(pm) ?: r.activityInfo.applicationInfo.loadBanner(pm) }.getOrNull()
                } else null
                apps[pkg] = AppEntry(label, pkg, icon, banner)
            }
        }

        /**
         * The leanback pass runs first, so a TV app keeps its banner entry and the plain launcher
         * pass skips it as a duplicate.
         */
        collect(Intent.CATEGORY_LEANBACK_LAUNCHER, true)
        collect(Intent.CATEGORY_LAUNCHER, false)
        /**
         * Sorting is case-insensitive. It is stable, so equal labels keep insertion order.
         */
        return apps.values.sortedBy { it.label.lowercase() }
    }

    /**
     * Launch an installed app, preferring its leanback launch intent.
     *
     * @return false when the app has no launch intent or starting it fails.
     */
    fun launch(ctx: Context, packageName: String): Boolean {
        val pm = ctx.packageManager
        // The leanback intent is preferred; the phone launcher intent is the fallback.
        val intent = pm.getLeanbackLaunchIntentForPackage(packageName)
            ?: pm.getLaunchIntentForPackage(packageName)
        if (intent == null) return false
        return try {
            ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (_: Throwable) {
            false
        }
    }
}
