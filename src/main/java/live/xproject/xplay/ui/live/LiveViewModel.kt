package live.xproject.xplay.ui.live

import android.app.Application
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import live.xproject.xplay.R
import live.xproject.xplay.core.AccountState
import live.xproject.xplay.core.CatalogSync
import live.xproject.xplay.core.ContentFilter
import live.xproject.xplay.core.ParentalLock
import live.xproject.xplay.core.RefreshBus
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.model.Category
import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.data.repository.looksUnreachable
import live.xproject.xplay.service.RecordingService
import live.xproject.xplay.ui.player.PlayItem
import live.xproject.xplay.ui.player.Playback
import live.xproject.xplay.ui.player.ZapChannel

class LiveViewModel(app: Application) : AndroidViewModel(app) {
    internal val repo = ServiceLocator.xtream
    internal fun str(id: Int) = getApplication<Application>().getString(id)

    internal val _state = MutableStateFlow(LiveState())
    val state: StateFlow<LiveState> = _state.asStateFlow()

    /** Canales con EPG ya consultado; evita reconsultarlos. */
    private val epgRequested = Collections.synchronizedSet(mutableSetOf<Int>())

    /** Categoría bloqueada que espera el PIN; se abre al desbloquear. */
    internal var heldCategory: String? = null

    /** Id del canal cuya grabación está en espera; null si no hay ninguna. */
    internal val _recordPending = MutableStateFlow<Int?>(null)
    val recordPending: StateFlow<Int?> = _recordPending.asStateFlow()

    private var recordJob: Job? = null

    /** true una vez que la grabación pendiente ya arrancó el servicio. */
    internal var recordStartSent = false

    /**
     * Conexiones simultáneas permitidas por el proveedor (max_connections),
     * cacheadas por portal y usuario. null = no se pudo leer.
     */
    private var lineMaxFor: String = ""
    private var lineMaxValue: Int? = null

    init {
        load()
        // Recarga en silencio con cada nuevo tick de RefreshBus.
        viewModelScope.launch {
            // The tick is a StateFlow, so collecting it first delivers the current value. init has
            // already called load(), so that value is skipped once. Setting first to -1 afterwards
            // means a later tick with the same n is not skipped.
            var first = RefreshBus.tick.value.n
            RefreshBus.tick.collect { t ->
                if (t.n == first) { first = -1; return@collect }
                load(silent = true)
            }
        }
        // Recarga en silencio cuando cambian ocultas, fijadas, Recientes o
        // bloqueos; el primer valor se ignora.
        viewModelScope.launch {
            combine(
                ServiceLocator.categoryPrefs.hidden("live"),
                ServiceLocator.categoryPrefs.pinned("live"),
                ServiceLocator.recent.channels.map { it.isNotEmpty() },
                ServiceLocator.locks.lockedLiveCategories,
            ) { hidden, pinned, hasRecent, locked -> listOf(hidden, pinned, hasRecent, locked) }
                .distinctUntilChanged().drop(1)
                .collectLatest { load(silent = true) }
        }
    }

    /**
     * Carga categorías + canales.
     * @param silent true al re-sincronizar en segundo plano: conserva el
     *        estado de carga, el error y el EPG, y mantiene la categoría
     *        seleccionada si sigue disponible.
     */
    fun load(silent: Boolean = false) {
        // Cleared even on a silent load, so channels whose EPG was already fetched are queried
        // again after a reload.
        epgRequested.clear()
        _state.update {
            it.copy(
                loading = if (silent) it.loading else true,
                error = if (silent) it.error else null,
                epgNow = if (silent) it.epgNow else emptyMap(),
            )
        }
        viewModelScope.launch {
            // The portal is captured before any suspension so failover is told which portal
            // actually failed, even if the repository switched portals meanwhile.
            val portalAtCall = repo.portalUrl
            try {
                val isKids = ServiceLocator.profiles.isActiveKids()
                val adultAllowed = ServiceLocator.appPrefs.adultAllowedOnce()
                val catPrefs = ServiceLocator.categoryPrefs
                val real = withContext(Dispatchers.IO) { repo.liveCategories() }
                val hidden = catPrefs.hiddenOnce("live")
                val pinned = catPrefs.pinnedOnce("live")
                val visibleReal = ContentFilter.categories(real, isKids,
                    adultAllowed, hidden, pinned)
                val catchupCat = Category(CATCHUP_ID, str(R.string.catchup))
                val recentCat = Category(RECENT_ID, str(R.string.recent))
                // Recientes solo fuera del perfil infantil y si hay canales guardados.
                val showRecent = !isKids &&
                    ServiceLocator.recent.channelsOnce().isNotEmpty()
                // Recent, when shown, goes first and Catch-up second, ahead of the real
                // categories. Catch-up is always present.
                val head = if (showRecent) listOf(recentCat, catchupCat)
                else listOf(catchupCat)
                val cats = head + visibleReal
                val prev = _state.value.selectedCategory
                // En silencio se conserva la categoría previa si sigue existiendo.
                val keep = silent && prev != null &&
                    (prev == RECENT_ID || prev == CATCHUP_ID ||
                        visibleReal.any { it.categoryId == prev })
                // While ParentalLock is unlocked, no category counts as locked.
                val lockedCats = if (ParentalLock.isUnlocked()) emptySet()
                    else ServiceLocator.locks.lockedLiveCategoriesOnce()
                // Prefers the first visible category that is not locked and falls back to the
                // first visible one even if it is locked. If there are no visible categories,
                // firstId is null and the channel list ends up empty.
                val firstId = if (keep) prev else {
                    (visibleReal.firstOrNull { it.categoryId !in lockedCats }
                        ?: visibleReal.firstOrNull())?.categoryId
                }
                val blockedFirst = firstId != null &&
                    firstId in lockedCats
                // A locked first category is kept aside so onUnlocked can open it after the PIN is
                // entered.
                heldCategory = if (blockedFirst) firstId else null
                // Catch-up y Recientes conservan los canales ya mostrados.
                val reuseChannels = !blockedFirst && keep &&
                    (prev == CATCHUP_ID || prev == RECENT_ID)
                // The Recent flag survives only when the previous channel list itself is reused.
                val fromRecent = reuseChannels && _state.value.channelsFromRecent
                val chans = when {
                    blockedFirst -> emptyList()
                    reuseChannels -> _state.value.channels
                    else -> withContext(Dispatchers.IO) {
                        firstId?.let { repo.liveStreams(it) } ?: emptyList()
                    }
                }
                _state.update {
                    it.copy(
                        categories = cats,
                        selectedCategory = firstId,
                        channels = chans,
                        loading = false,
                        error = null,
                        isCatchup = if (keep) it.isCatchup else false,
                        channelsFromRecent = fromRecent,
                    )
                }
                CatalogSync.markLoaded()
            } catch (t: Throwable) {
                // En silencio y con canales ya cargados, el fallo no muestra error.
                val keep = silent && _state.value.channels.isNotEmpty()
                _state.update {
                    it.copy(loading = false, error = if (keep) null else str(R.string.error_live))
                }
                // After a successful failover the load is retried silently. The return skips the
                // account message, so the generic error set above stays until the retry succeeds.
                if (looksUnreachable(t) && repo.failover(portalAtCall)) {
                    load(silent = true); return@launch
                }
                if (!keep) {
                    val message = str(AccountState.messageFor(repo, R.string.error_live))
                    _state.update {
                        // Replaces the error only if it is still shown, because a concurrent load
                        // may have cleared it while the message was being built.
                        if (it.error != null) it.copy(error = message) else it
                    }
                }
            }
        }
    }

    fun selectCategory(id: String, force: Boolean = false) {
        // Re-seleccionar la misma categoría no recarga salvo con `force`.
        if (!force && id == _state.value.selectedCategory) return
        heldCategory = null
        val catchup = id == CATCHUP_ID
        _state.update { it.copy(selectedCategory = id, loading = true,
            isCatchup = catchup, error = null) }
        viewModelScope.launch {
            try {
                // Recent rows come from the local recent list rather than from the repository on
                // the IO dispatcher.
                val chans = if (id == RECENT_ID) recentRows()
                else withContext(Dispatchers.IO) {
                    if (catchup) repo.archiveChannels()
                    else repo.liveStreams(id)
                }
                // A late answer for a category the user has since left is dropped.
                _state.update {
                    if (it.selectedCategory != id) it
                    else it.copy(channels = chans, loading = false,
                        channelsFromRecent = id == RECENT_ID)
                }
                // Category ids are filled in only after the Recent rows are already on screen.
                if (id == RECENT_ID) fillRecentCategories()
            } catch (t: Throwable) {
                _state.update {
                    if (it.selectedCategory != id) it
                    else it.copy(loading = false, channels = emptyList(),
                        error = str(R.string.error_live))
                }
            }
        }
    }

    /**
     * Canales de Recientes como filas de LiveStream; los adultos solo se
     * muestran fuera del perfil infantil y con adultos permitidos.
     */
    internal suspend fun recentRows(): List<LiveStream> {
        val isKids = ServiceLocator.profiles.isActiveKids()
        val adultAllowed = ServiceLocator.appPrefs.adultAllowedOnce()
        return ServiceLocator.recent.channelsOnce()
            .filter { (!isKids && adultAllowed) || !ContentFilter.isAdult(it.name) }
            .map { ch ->
                LiveStream(ch.num, ch.name, ch.streamId, ch.logo,
                    tvArchive = if (ch.archive) 1 else 0)
            }
    }

    /** Completa el category_id vacío con el índice en caché de ParentalLock. */
    internal fun withIndexedCategories(rows: List<LiveStream>): List<LiveStream> =
        rows.map { ch ->
            if (ch.categoryId.isNullOrBlank())
                // When the cached index has no entry, the row is returned unchanged instead of
                // getting a null category.
                ch.copy(categoryId = ParentalLock.cachedCategoryOf(ch.streamId) ?: return@map ch)
            else ch
        }

    /**
     * Si hay categorías bloqueadas, prepara el índice de ParentalLock y
     * rellena el category_id de los canales de Recientes mostrados.
     */
    internal suspend fun fillRecentCategories() {
        if (ServiceLocator.locks.lockedLiveCategoriesOnce().isEmpty()) return
        val ready = try { ParentalLock.warm() } catch (_: Throwable) { false }
        if (!ready) return
        val st = _state.value
        // warm() may suspend, so the flag is checked again inside update. Channels that stopped
        // being Recent rows meanwhile are left untouched.
        if (st.selectedCategory == RECENT_ID && st.channelsFromRecent)
            _state.update {
                if (!it.channelsFromRecent) return@update it
                it.copy(channels = withIndexedCategories(it.channels))
            }
    }

    /** El PIN abrió el cerrojo: abre la categoría retenida. */
    fun onUnlocked() {
        val pending = heldCategory ?: return
        heldCategory = null
        selectCategory(pending, force = true)
    }

    fun onQuery(q: String) = _state.update { it.copy(query = q) }

    /** Pide el programa actual del canal, una sola vez por carga. */
    fun requestEpg(streamId: Int) {
        // add returns false for an id already requested. The synchronized set makes this check and
        // insert a single step across concurrent callers.
        if (!epgRequested.add(streamId)) return
        viewModelScope.launch {
            val first = runCatching {
                withContext(Dispatchers.IO) { repo.shortEpg(streamId) }.firstOrNull()
            }.getOrNull() ?: return@launch
            fun clean(t: String) = decodeBase64(t).takeIf { it.isNotBlank() }
            val title = clean(first.title) ?: return@launch
            // 0 si la marca de tiempo falta o no es numérica.
            val now = first.startTimestamp?.trim()?.toLongOrNull() ?: 0L
            val end = first.stopTimestamp?.trim()?.toLongOrNull() ?: 0L
            _state.update { it.copy(epgNow = it.epgNow + (streamId to NowOn(title, now, end))) }
        }
    }

    /** URL del canal en vivo para el reproductor. */
    fun liveUrl(streamId: Int): String = repo.liveUrl(streamId)

    /**
     * Programa la grabación del canal tras esperar waitMs. Si ya hay una
     * grabación en espera, no hace nada.
     */
    fun record(channel: LiveStream, title: String, waitMs: Long) {
        if (_recordPending.value != null) return
        _recordPending.value = channel.streamId
        recordStartSent = false
        // The job (LiveViewModelRecordJob.kt) clears the pending id on completion and on
        // cancellation alike, so a new recording can be scheduled afterwards.
        recordJob = viewModelScope.launch { recordJob(waitMs, channel, title) }
    }

    /** Cancela la grabación en espera y, si ya arrancó, para el servicio. */
    fun cancelPendingRecord() {
        // If the delay is still running, only the job is cancelled and the finally block clears
        // the pending id.
        if (recordStartSent) {
            RecordingService.stop(getApplication<Application>())
        }
        recordJob?.cancel()
    }

    /**
     * max_connections de la cuenta; se consulta una vez por portal y usuario
     * y solo se cachea si se pudo leer.
     */
    suspend fun lineMax(): Int? {
        // The cache key joins the home portal and the username with "|". A change to either one
        // forces a new query.
        val id = repo.homePortalUrl + "|" + repo.currentUsername
        if (lineMaxFor == id) return lineMaxValue
        val max = withContext(Dispatchers.IO) {
            runCatching { repo.accountInfo() }.getOrNull()?.maxConnections
                ?.trim()?.toIntOrNull()
        }
        // A null result is not cached, so the next call tries again.
        if (max != null) { lineMaxFor = id; lineMaxValue = max }
        return max
    }

    /** Reproduce el canal y avisa con onReady. */
    fun play(channel: LiveStream, onReady: () -> Unit) {
        viewModelScope.launch {
            ServiceLocator.recent.add(channel)
            // A failed fetch or decode, or an empty EPG list, leaves title null, so playback still
            // starts.
            val title = runCatching {
                withContext(Dispatchers.IO) { repo.shortEpg(channel.streamId) }
                    .firstOrNull()?.let { decodeBase64(it.title) }
            }.getOrNull()
            Playback.current = PlayItem(channel.name, repo.liveUrl(channel.streamId), true,
                title, streamId = channel.streamId, logo = channel.streamIcon,
                hasArchive = channel.tvArchive == 1,
                categoryId = channel.categoryId)
            // zap-run: djamkanal sa trenutne (filtrirane) liste, u redosledu ekrana
            Playback.channels = _state.value.filteredChannels.map {
                ZapChannel(it.num, it.name, it.streamId, it.streamIcon, it.tvArchive == 1, it.categoryId) }
            // onReady runs only after the channel has been added to the recent list and both
            // Playback.current and the zap list are set.
            onReady()
        }
    }

    companion object {
        const val RECENT_ID = "__recent__"
        const val CATCHUP_ID = "__catchup__"
    }
}

/**
 * Returns the input untouched unless the trimmed text is strict Base64 that decodes to readable
 * UTF-8 text.
 */
fun decodeBase64(s: String): String {
    val t = s.trim()
    if (t.length < 4 || t.length % 4 != 0 || !t.matches(Regex("[A-Za-z0-9+/]*={0,2}"))) return s
    return try {
        val d = String(Base64.decode(t, Base64.DEFAULT), Charsets.UTF_8)
        // Replacement characters or control characters mean binary, not text.
        if (d.isBlank() || d.contains('\uFFFD') || d.any { it < ' ' && it != '\n' && it != '\r' && it != '\t' }) s else d
    } catch (_: Throwable) { s }
}
