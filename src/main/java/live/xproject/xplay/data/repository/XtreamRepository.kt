package live.xproject.xplay.data.repository

import android.net.Uri
import android.os.SystemClock
import retrofit2.HttpException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import live.xproject.xplay.core.AccountState
import live.xproject.xplay.data.model.Category
import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.data.model.LoginResponse
import live.xproject.xplay.data.model.SeriesInfoResponse
import live.xproject.xplay.data.model.SeriesStream
import live.xproject.xplay.data.model.UserInfo
import live.xproject.xplay.data.model.VodInfoResponse
import live.xproject.xplay.data.model.VodStream
import live.xproject.xplay.data.prefs.SessionStore
import live.xproject.xplay.data.remote.DxApi
import live.xproject.xplay.data.remote.DxIds
import live.xproject.xplay.data.remote.NetworkModule
import live.xproject.xplay.data.remote.XtreamApi
import live.xproject.xplay.ui.live.decodeBase64

class XtreamRepository(private val session: SessionStore) {
    @Volatile private var api: XtreamApi? = null
    @Volatile var dxEnabled: Boolean = false
    @Volatile private var failoverAt: Long = 0L
    @Volatile private var portal: String = ""
    @Volatile private var username: String = ""
    @Volatile private var password: String = ""
    @Volatile private var serverTimezone: String = ""   // panel tz for archive URLs
    @Volatile private var home: String = ""
    @Volatile private var moved: Set<String> = emptySet()

    /**
     * Optional hook run on logout with the current username, before the
     * session is cleared. Failures are ignored.
     */
    @Volatile var onLogout: (suspend (username: String) -> Unit)? = null

    private val failoverLock = Mutex()
    private val swapLock = Mutex()

    /** Supplies the device id used in dx headers and play URLs. */
    @Volatile var deviceIdProvider: () -> String = { "" }

    /**
     * The dx backend client. Its headers carry the current username and
     * device id. Built on first use.
     */
    private val dx: DxApi by lazy {
        NetworkModule.dxApi {
            mapOf("" to "", "" to username, "" to deviceIdProvider())
        }
    }

    /** Portal URL of the current session. */
    val portalUrl: String get() = portal

    /** Username of the current session; empty when signed out. */
    val currentUsername: String get() = username

    /** The home portal, or the current portal when no home is known. */
    val homePortalUrl: String get() = home.ifBlank { portal }

    /**
     * SHA-256 of home portal + "|" + username, or empty when signed out.
     */
    val accountKey: String
        get() {
            val host = homePortalUrl
            if (host.isBlank() || username.isBlank()) return ""
            return MessageDigest.getInstance("SHA-256")
                .digest("$host|$username".toByteArray()).joinToString("") { "".format(it) }
        }

    /** Current line's user info; null when signed out. */
    suspend fun accountInfo(): UserInfo? {
        val a = api ?: return null
        return a.authenticate(username, password)?.userInfo
    }

    /** Loads the saved session, if any. Returns false when there is none. */
    suspend fun restore(): Boolean {
        val saved = session.current() ?: return false
        swapLock.withLock {
            bind(saved.portal, saved.username, saved.password)
            serverTimezone = saved.timezone
            home = saved.home.trim().trimEnd(*charArrayOf())
            moved = emptySet()
        }
        return true
    }

    private fun bind(portalUrl: String, user: String, pass: String) {
        portal = portalUrl.trimEnd(*charArrayOf())
        username = user
        password = pass
        api = NetworkModule.xtreamApi(portal)
    }

    suspend fun login(portalUrl: String, user: String, pass: String): Result<UserInfo> {
        val prev = arrayOf(portal, username, password, serverTimezone, home)
        val prevApi = api
        val prevMoved = moved
        val result = runCatching { signIn(portalUrl, user, pass) }
        val error = result.exceptionOrNull()
        if (error is CancellationException) throw error
        if (result.isFailure) {
            // A failed attempt must not puncture the session it tried to
            // replace: put back every field and the old client.
            portal = prev[0]
            username = prev[1]
            password = prev[2]
            serverTimezone = prev[3]
            home = prev[4]
            moved = prevMoved
            api = prevApi
        }
        return result
    }

    private suspend fun signIn(portalUrl: String, user: String, pass: String): UserInfo {
        // Re-signing the same account on the same portal keeps its home and moves.
        val keepHome = swapLock.withLock {
            val keep = home.isNotBlank() && user == username && same(portalUrl, portal)
            bind(portalUrl, user, pass)
            keep
        }
        var httpCode = 0
        var timezone = ""
        var reached = false
        var serverNow = 0L
        var info: UserInfo? = null
        var attempt = 0
        while (attempt < 3) {
            val result = runCatching { api!!.authenticate(user, pass) }
            (result.exceptionOrNull() as? HttpException)?.let { httpCode = it.code() }
            val response = result.getOrNull()
            if (response != null) reached = true
            if (response?.serverInfo != null) serverNow = response.serverInfo!!.timestampNow
            if (response != null && response.userInfo?.auth == 1) {
                info = response.userInfo
                response.serverInfo?.timezone?.let { timezone = it }
                break
            }
            if (attempt < 2) delay(1200L)
            attempt++
        }
        // No answer at all, or only gateway errors: the server is the problem,
        // not the credentials.
        val gateway = httpCode == 502 || httpCode == 503 || httpCode == 504
        if (info == null && !reached && (httpCode == 0 || gateway)) throw ServerUnreachable()
        // Server time is preferred; the device clock is the fallback.
        if (serverNow <= 0L) serverNow = System.currentTimeMillis() / 1000L
        if (info == null || info.auth != 1) {
            throw IllegalArgumentException("Invalid credentials or inactive account.")
        }
        val block = AccountState.refusal(info, serverNow)
        if (block != null) throw LineRefused(block)
        serverTimezone = timezone
        if (!keepHome) {
            home = portal
            moved = emptySet()
            failoverAt = 0L
        }
        // Persist the session ONLY after a successful login. A failed sign-in
        // throws above, so no path writes credentials without authenticating.
        session.save(portal, user, pass, serverTimezone, home)
        return info
    }

    /**
     * Clears the active session and wipes the saved credentials.
     */
    suspend fun logout() {
        runCatching { onLogout?.invoke(username) }
        swapLock.withLock {
            session.clear()
            api = null
            portal = ""
            username = ""
            password = ""
            serverTimezone = ""
            home = ""
            moved = emptySet()
        }
    }

    /**
     * Comparison key for server URLs: trimmed, scheme added when missing,
     * lowercased. http and https forms of one host stay distinct.
     */
    private fun clean(u: String): String = u.trim().trimEnd(*charArrayOf())
        .let { if (it.contains("://")) it else "http://$it" }.lowercase()

    /** Portal-list equivalence, reusing [clean]. */
    private fun same(a: String, b: String) = clean(a) == clean(b)

    /**
     * Order-preserving de-duplication keyed by [clean]; the first spelling
     * seen is kept. Blanks are dropped.
     */
    private fun tidy(urls: List<String>): List<String> {
        val seen = HashSet<String>()
        return urls.map { it.trim().trimEnd(*charArrayOf()) }
            .filter { it.isNotBlank() }
            .filter { seen.add(clean(it)) }
    }

    /** No-op; kept for callers. */
    suspend fun rememberServers(urls: List<String>) {
    }

    /** No-op; kept for callers. */
    suspend fun adoptServers(urls: List<String>) {
    }

    /**
     * Moves a player URL that points at the home or a previously left server
     * onto the current portal. URLs already on the portal, or without this
     * account's credentials in the path, pass through unchanged.
     */
    fun rehome(url: String): String {
        val p = portal
        if (p.isBlank()) return url
        if (url.startsWith("$p/")) return url
        if (!url.contains("/${encU()}/${encP()}/")) return url
        val base = (moved + home)
            .firstOrNull { it.isNotBlank() && url.startsWith("$it/") } ?: return url
        return p + url.substring(base.length)
    }

    suspend fun failover(
        from: String = portalUrl,
        refused: Boolean = false,
        onAsking: () -> Unit = {},
    ): Boolean = false

    private suspend fun failoverAttempt(
        from: String,
        refused: Boolean,
        onAsking: () -> Unit,
    ): Boolean = failoverLock.withLock {
        // The portal already moved away from the one that failed.
        if (!portal.isBlank() && !from.isBlank() && !same(portal, from)) return@withLock true
        val now = SystemClock.elapsedRealtime()
        // At most one failover that asked the user per minute.
        if (failoverAt != 0L && now - failoverAt < COOL_DOWN_MS) return@withLock false
        val plan = plan() ?: return@withLock false
        var asked = false
        tryOthers(plan, refused) { asked = true; onAsking() }.also {
            // The one-minute cooldown starts only if the user was asked, and is timed from when
            // tryOthers returns. Silent failovers leave it untouched.
            if (asked) failoverAt = SystemClock.elapsedRealtime()
        }
    }

    /**
     * A credential probe read off the current session in one go. [order] is
     * every other listed server, starting just past [was].
     */
    private class Plan(
        val was: String, val user: String, val pass: String,
        val here: XtreamApi, val order: List<String>,
    )

    /** The server that answered: its URL, client and reported timezone. */
    private class Hit(val url: String, val api: XtreamApi, val timezone: String)

    /** Null when there is no other server a probe could try. */
    private suspend fun plan(): Plan? {
        val was = portal
        val user = username
        val pass = password
        val first = api
        if (was.isBlank() || user.isBlank() || pass.isBlank() || first == null) return null
        val all = session.current()?.servers.orEmpty()
        if (all.isEmpty()) return null
        val at = all.indexOfFirst { same(it, was) }
        // Off-list portal: start from the home server instead.
        val start = if (at >= 0) at + 1 else all.indexOfFirst { same(it, homePortalUrl) }
        if (start < 0) return null
        val order = all.indices.map { all[(it + start) % all.size] }
        return Plan(was, user, pass, first, order.filterNot { same(it, was) })
            .takeIf { it.order.isNotEmpty() }
    }

    /**
     * Unless [refused], first checks the current server once more. Then
     * announces through [onAsking] and probes the other servers within
     * [PASS_MS]; the first one that accepts the credentials is adopted.
     */
    private suspend fun tryOthers(p: Plan, refused: Boolean, onAsking: () -> Unit): Boolean {
        val was = p.was; val user = p.user; val pass = p.pass
        if (!refused && ask(p.here, user, pass, PROBE_MS)?.userInfo?.auth == 1)
            return false                            // current server still good
        runCatching(onAsking)
        var hit: Hit? = null
        withTimeoutOrNull(PASS_MS) {
            for (url in p.order) {
                val candidate = NetworkModule.xtreamApi(url)
                val response = ask(candidate, user, pass, CANDIDATE_MS)
                if (response?.userInfo?.auth == 1) {
                    hit = Hit(url, candidate, response?.serverInfo?.timezone.orEmpty())
                    break
                }
            }
        }
        val found = hit ?: return false
        // Not cancellable from here on: the switch is applied whole or not at all.
        return withContext(NonCancellable) {
            swapLock.withLock {
                // Skipped when the session changed in the meantime.
                if (username != user || password != pass || !same(portal, was)) return@withLock false
                bind(found.url, user, pass)
                serverTimezone = found.timezone
                moved = moved + was
                failoverAt = System.currentTimeMillis()
                true
            }
        }
    }

    private suspend fun ask(a: XtreamApi, user: String, pass: String, ms: Long): LoginResponse? =
        withTimeoutOrNull(ms) { runCatching { a.authenticate(user, pass) }.getOrNull() }

    private suspend fun probeOthers(
        plan: Plan,
        user: String,
        pass: String,
        hit: Ref.ObjectRef<Hit?>,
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
            val resp = ask(api, user, pass, CANDIDATE_MS) ?: continue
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
        if (refused == null) hit.element = Hit(w, a, r.serverInfo?.timezone.orEmpty())
    }

    private suspend fun swapSession(
        user: String, pass: String, was: String, hit: Hit,
    ): Boolean {
        swapLock.withLock {
            // Someone else may have already swapped — re-verify we're still on the same portal.
            if (username != user || password != pass || !same(portal, was)) return false
            // Only the first swap records home, so later swaps keep the original portal.
            if (home.isBlank()) home = was
            moved = moved + was
            portal = hit.url
            api = hit.api
            // The same account can sit behind a different portal with a different timezone.
            if (hit.timezone.isNotBlank()) serverTimezone = hit.timezone
            // Persisted after every field is updated, so the saved session matches memory.
            session.save(portal, user, pass, serverTimezone, home)
            return true
        }
    }

    suspend fun liveCategories() = requireApi().liveCategories(username, password)
    suspend fun liveStreams(categoryId: String? = null) =
        requireApi().liveStreams(username, password, categoryId)

    // dx calls are optional: any failure returns null, cancellation still propagates.
    private suspend fun <T> quiet(block: suspend () -> T): T? =
        try { block() } catch (t: Throwable) {
            if (t is CancellationException) throw t  // never eat cancellation
            null
        }

    fun liveUrl(streamId: Int) = "$portal/live/${encU()}/${encP()}/$streamId"
    fun liveUrlHls(streamId: Int) = "$portal/live/${encU()}/${encP()}/$streamId.m3u8"

    /**
     * dx categories first, then the portal's own. dx failures are swallowed.
     */
    suspend fun vodCategories(): List<Category> {
        val real = requireApi().vodCategories(username, password)
        if (!dxEnabled) return real
        return (quiet { dx.vodCategories() }.orEmpty()) + real
    }
    suspend fun vodStreams(categoryId: String? = null): List<VodStream> =
        if (DxIds.isDxCategory(categoryId)) dx.vodList(categoryId!!)
        else requireApi().vodStreams(username, password, categoryId)

    /**
     * Title search on the portal, then dx results not already present
     * (deduplicated by stream id, at most [SEARCH_LIMIT]).
     */
    suspend fun searchVod(query: String): List<VodStream> {
        val q = query.trim()
        val body = requireApi().vodStreamsRaw(username, password, q)
        val seen = HashSet<Int>()
        val real = withContext(Dispatchers.IO) {
            fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.contentOrNull.orEmpty()
            fun String.toId() = toIntOrNull()
            Json.parseToJsonElement(body.string()).jsonArray.mapNotNull { el ->
                val o = el.jsonObject
                val id = o.str("stream_id").toId() ?: return@mapNotNull null
                if (!o.str("name").contains(q, ignoreCase = true)) return@mapNotNull null
                if (!seen.add(id)) return@mapNotNull null
                // rows carrying a series id are not movies
                if (o["series_id"]?.jsonPrimitive?.intOrNull != null) return@mapNotNull null
                VodStream(
                    streamId = id,
                    name = o.str("name"),
                    categoryId = o.str("category_id"),
                    containerExtension = o.str("container_extension"),
                    streamIcon = o.str("stream_icon").ifEmpty { null },
                    rating = o.str("rating"),
                    releaseDate = o.str("releasedate").takeIf { it.isNotBlank() }
                        ?: o.str("year"),
                )
            }
        }
        if (!dxEnabled) return real
        val extra = quiet { searchVodExtra(q) }.orEmpty()
            .filter { seen.add(it.streamId) }.take(SEARCH_LIMIT)
        return real + extra
    }

    /**
     * Passes the query straight to dx; no filtering happens here.
     */
    private suspend fun searchVodExtra(q: String): List<VodStream> =
        dx.searchVod(q)

    suspend fun vodInfo(vodId: Int): VodInfoResponse =
        if (DxIds.isDxId(vodId)) dx.vodInfo(vodId)
        else requireApi().vodInfo(username, password, vodId)

    suspend fun seriesCategories(): List<Category> {
        val real = requireApi().seriesCategories(username, password)
        if (!dxEnabled) return real
        return (quiet { dx.seriesCategories() }.orEmpty()) + real
    }
    suspend fun series(categoryId: String? = null): List<SeriesStream> =
        if (DxIds.isDxCategory(categoryId)) dx.seriesList(categoryId!!)
        else requireApi().series(username, password, categoryId)

    /** Series counterpart of [searchVod], deduplicated by series id. */
    suspend fun searchSeries(query: String): List<SeriesStream> {
        val q = query.trim()
        val body = requireApi().seriesRaw(username, password, q)
        val seen = HashSet<Int>()
        val real = withContext(Dispatchers.IO) {
            fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.contentOrNull.orEmpty()
            fun String.toId() = toIntOrNull()
            Json.parseToJsonElement(body.string()).jsonArray.mapNotNull { el ->
                val o = el.jsonObject
                val id = o.str("series_id").toId() ?: return@mapNotNull null
                if (!o.str("name").contains(q, ignoreCase = true)) return@mapNotNull null
                if (!seen.add(id)) return@mapNotNull null
                SeriesStream(
                    seriesId = id,
                    name = o.str("name"),
                    categoryId = o.str("category_id"),
                    cover = o.str("cover").ifEmpty { null },
                    plot = o.str("plot"),
                    rating = o.str("rating"),
                    releaseDate = o.str("releaseDate").takeIf { it.isNotBlank() }
                        ?: o.str("year"),
                )
            }
        }
        if (!dxEnabled) return real
        val extra = quiet { searchSeriesExtra(q) }.orEmpty()
            .filter { seen.add(it.seriesId) }.take(SEARCH_LIMIT)
        return real + extra
    }

    /**
     * Passes the query straight to dx; no filtering happens here.
     */
    private suspend fun searchSeriesExtra(q: String): List<SeriesStream> =
        dx.searchSeries(q)

    suspend fun seriesInfo(seriesId: Int): SeriesInfoResponse =
        if (DxIds.isDxId(seriesId)) dx.seriesInfo(seriesId)
        else requireApi().seriesInfo(username, password, seriesId)

    /** Playable URL for a movie; dx ids get a dx play URL. */
    fun vodUrl(streamId: Int, ext: String?): String =
        if (DxIds.isDxId(streamId)) dxPlayUrl(streamId)
        else "$portal/movie/${encU()}/${encP()}/$streamId.${ext.orEmpty()}"

    /**
     * Playable URL for a series episode: the panel's `/series/u/p/{episodeId}.{ext}`,
     * or a dx play URL for dx episodes.
     */
    fun seriesUrl(episodeId: String, ext: String?): String =
        if (DxIds.isDxEpisode(episodeId)) dxPlayUrl(ep = episodeId)
        else "$portal/series/${encU()}/${encP()}/$episodeId.${ext.orEmpty()}"

    /** dx play URL built from the current session and device. */
    private fun dxPlayUrl(id: Int? = null, ep: String? = null): String =
        DxIds.playUrl("https://dx.example", "", username, deviceIdProvider(), id, ep)

    suspend fun shortEpg(streamId: Int) = requireApi().shortEpg(username, password, streamId).listings
    suspend fun fullEpg(streamId: Int) = requireApi().fullEpg(username, password, streamId).listings

    /** Title of the channel's current programme (the short EPG's first), or null when none. */
    suspend fun nowPlayingTitle(streamId: Int): String? =
        shortEpg(streamId).firstOrNull()?.let { decodeBase64(it.title) }

    suspend fun archiveChannels(): List<LiveStream> =
        liveStreams(null).filter { it.tvArchive == 1 }

    /**
     * Timeshift URL with an explicit `start` (`yyyy-MM-dd:HH-mm`) and a
     * duration in whole minutes.
     */
    fun timeshiftUrl(streamId: Int, start: String, durationMin: Int) =
        "$portal/timeshift/${encU()}/${encP()}/$durationMin/$start/$streamId"

    /**
     * Playable URL for an archive airing: [timeshiftUrl] with the start
     * formatted in the panel's timezone and a duration of at least one minute.
     */
    fun archiveUrl(streamId: Int, startTs: Long, stopTs: Long): String {
        val durationMin = ((stopTs - startTs) / 60).coerceAtLeast(1).toInt()
        // Panel-local time (server_info timezone); UTC when the panel never reported one.
        val zone = if (serverTimezone.isNotBlank()) TimeZone.getTimeZone(serverTimezone) else TimeZone.getTimeZone("UTC")
        val stamp = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply { timeZone = zone }
        return timeshiftUrl(streamId, stamp.format(Date(startTs * 1000L)), durationMin)
    }

    private fun requireApi(): XtreamApi = api ?: error("Not signed in.")
    private fun encU(): String = Uri.encode(username)
    private fun encP(): String = Uri.encode(password)

    private companion object {
        const val CANDIDATE_MS = 5000L
        const val COOL_DOWN_MS = 60000L
        const val PASS_MS = 16000L
        const val PROBE_MS = 4000L
        const val SEARCH_LIMIT = 100
    }
}
