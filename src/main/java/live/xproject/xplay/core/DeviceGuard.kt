package live.xproject.xplay.core

import android.content.Context
import java.util.UUID

/**
 * Device guard, kept on the device: this install's device id, the last good sign-in (the grant
 * the intro uses to log in again silently when the saved session is gone) and a logout that is
 * still owed. A logout marks the grant owed; settling it drops the grant, so no silent re-login
 * follows a logout.
 */
object DeviceGuard {
    private const val PREFS = "xplay_guard"

    /** The last good sign-in; a blank [portal] means the configured one. */
    data class Grant(val portal: String, val u: String, val p: String)

    data class Verdict(val allowed: Boolean, val signout: Boolean, val reason: String)

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** A random id made on first use and kept for the install. */
    @Synchronized
    fun deviceId(ctx: Context): String {
        val sp = prefs(ctx)
        return sp.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { sp.edit().putString("device_id", it).apply() }
    }

    /**
     * The device may keep [user]'s session: no server is named to refuse it. With [remember], the
     * saved session of [user] becomes the grant, and any owed logout is superseded by it.
     */
    suspend fun check(ctx: Context, user: String, remember: Boolean): Verdict {
        val s = ServiceLocator.session.current()
        if (remember && s != null && s.username == user) {
            prefs(ctx).edit()
                .putString("portal", s.home.ifBlank { s.portal })
                .putString("u", s.username)
                .putString("p", s.password)
                .putBoolean("logout_owed", false)
                .apply()
        }
        return Verdict(allowed = true, signout = false, reason = "")
    }

    fun restore(ctx: Context): Grant? {
        val sp = prefs(ctx)
        val u = sp.getString("u", null)
        val p = sp.getString("p", null)
        if (u.isNullOrBlank() || p.isNullOrBlank()) return null
        return Grant(sp.getString("portal", null).orEmpty(), u, p)
    }

    /** Run on logout (XtreamRepository.onLogout). */
    fun loggedOut(ctx: Context) {
        prefs(ctx).edit().putBoolean("logout_owed", true).apply()
    }

    fun logoutOwed(ctx: Context): Boolean = prefs(ctx).getBoolean("logout_owed", false)

    /** Drops the grant of an owed logout; true once settled, so a new sign-in may follow. */
    fun settleLogout(ctx: Context): Boolean {
        prefs(ctx).edit().remove("portal").remove("u").remove("p").putBoolean("logout_owed", false).apply()
        return true
    }
}
