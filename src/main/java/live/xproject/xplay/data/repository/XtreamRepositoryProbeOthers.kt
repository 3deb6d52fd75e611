package live.xproject.xplay.data.repository

import kotlin.jvm.internal.Ref
import live.xproject.xplay.core.AccountState
import live.xproject.xplay.data.model.LoginResponse
import live.xproject.xplay.data.model.UserInfo
import live.xproject.xplay.data.remote.NetworkModule
import live.xproject.xplay.data.remote.XtreamApi

private suspend fun XtreamRepository.probeOthers(
    plan: XtreamRepository.Plan,
    user: String,
    pass: String,
    hit: Ref.ObjectRef<XtreamRepository.Hit?>,
) {
    var seen: LoginResponse? = null
    var seenInfo: UserInfo? = null
    var seenApi: XtreamApi? = null
    var seenUrl: String? = null
    // The first candidate in plan order whose userInfo.auth is 1 wins, and later candidates are
    // not asked.
    for (cand in plan.order) {
        // A candidate whose client cannot be built is skipped instead of ending the probe.
        val api = runCatching { NetworkModule.xtreamApi(cand) }.getOrNull() ?: continue
        val resp = ask(api, user, pass, 5000L) ?: continue
        val info = resp.userInfo
        if (info?.auth == 1) {
            seen = resp; seenInfo = info; seenApi = api; seenUrl = cand; break
        }
    }
    val r = seen ?: return
    val userInfo = seenInfo ?: return
    val a = seenApi ?: return
    val w = seenUrl ?: return
    // Server time is preferred; local epoch seconds are used when serverInfo is missing or its
    // timestamp is not positive.
    val wall = r.serverInfo?.let { s ->
        if (s.timestampNow > 0) s.timestampNow else System.currentTimeMillis() / 1000
    } ?: (System.currentTimeMillis() / 1000)
    val refused = AccountState.refusal(userInfo, wall)
    // Hit stays unchanged when the account is refused.
    if (refused == null) hit.element = XtreamRepository.Hit(w, a, r.serverInfo?.timezone.orEmpty())
}
