package live.xproject.xplay.ui.vod

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import live.xproject.xplay.R
import live.xproject.xplay.core.AccountState
import live.xproject.xplay.core.CatalogSync
import live.xproject.xplay.core.ContentFilter
import live.xproject.xplay.core.RefreshBus
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.model.VodStream

/**
 * Categorías y películas VOD: filtro de categorías, resiliencia ante fallos
 * y cambios de categorías ocultas/fijadas aplicados en vivo.
 */
class VodViewModel(app: Application) : AndroidViewModel(app) {
    val repo = ServiceLocator.xtream
    private val _state = MutableStateFlow(VodState())
    val state: StateFlow<VodState> = _state.asStateFlow()

    init {
        load()
        // Refresco silencioso coordinado vía RefreshBus.
        viewModelScope.launch {
            // Starting from the current tick means the value the StateFlow replays on collection
            // is skipped, so init doesn't load twice; only ticks with a higher n reload.
            var seen = RefreshBus.tick.value.n
            RefreshBus.tick.collect { t ->
                if (t.n > seen) {
                    seen = t.n
                    // Each tick says whether its reload is silent.
                    load(silent = t.silent)
                }
            }
        }
        // Cambios de categorías ocultas/fijadas surten efecto sin reiniciar.
        viewModelScope.launch {
            val cats = ServiceLocator.categoryPrefs
            combine(cats.hidden("vod"), cats.pinned("vod")) { h, p -> h to p }
                .distinctUntilChanged()
                .drop(1)
                .collectLatest {
                    delay(400) // racha de cambios → una sola recarga al estabilizar
                    load()
                }
        }
    }

    private fun str(id: Int) = getApplication<Application>().getString(id)

    /** silent = refresco automático: sin spinner; si falla y ya hay lista
     *  mostrada, se conserva sin mostrar error. */
    fun load(silent: Boolean = false) {
        // A silent load leaves the loading and error flags as they are.
        _state.update { it.copy(loading = if (silent) it.loading else true, error = if (silent) it.error else null) }
        viewModelScope.launch {
            try {
                val kidsMode = ServiceLocator.profiles.isActiveKids()
                val adultUnlocked = ServiceLocator.appPrefs.adultAllowedOnce()
                val prefs = ServiceLocator.categoryPrefs
                val cats = withContext(Dispatchers.IO) { repo.vodCategories() }
                // Filtro de categorías según perfil, adulto, ocultas y fijadas.
                val hidden = prefs.hiddenOnce("vod")
                val pinned = prefs.pinnedOnce("vod")
                val visible = ContentFilter.categories(cats, kidsMode, adultUnlocked, hidden, pinned)
                val current = _state.value.selectedCategory
                // Only a silent refresh keeps the current category, and only if it is still
                // visible. Otherwise the first visible one is used, or null when none are visible.
                val selected = if (silent && current != null
                    && visible.any { it.categoryId == current }
                ) current else visible.firstOrNull()?.categoryId
                // If a streamId repeats, only its first entry is kept.
                val all = withContext(Dispatchers.IO) { repo.vodStreams(selected) }.distinctBy { it.streamId }
                val recent = withContext(Dispatchers.Default) {
                    recentOf(all, !kidsMode && adultUnlocked)
                }
                // A category chosen while this load fetched is kept, with its own items.
                _state.update {
                    if (it.selectedCategory != current) it.copy(categories = visible)
                    else it.copy(categories = visible, selectedCategory = selected, items = all, recentlyAdded = recent, loading = false, error = null)
                }
                CatalogSync.markLoaded()
            } catch (e: Throwable) {
                // A failure that is not silent always shows an error, even if a list is on screen.
                val keepLast = silent && _state.value.items.isNotEmpty()
                _state.update { it.copy(loading = false, error = if (keepLast) null else str(R.string.error_vod)) }
                if (keepLast) return@launch
                // Mensaje según el estado de la cuenta en vez del genérico,
                // si el error sigue visible.
                val msg = str(AccountState.messageFor(repo, R.string.error_vod))
                // The account message replaces the error only while one is still set.
                _state.update { if (it.error != null) it.copy(error = msg) else it }
            }
        }
    }

    /** Recientes: del catálogo ya cargado, sin adulto si no está permitido,
     *  por fecha de alta (o id) descendente. */
    fun recentOf(list: List<VodStream>, adultOk: Boolean): List<VodStream> =
        (if (!adultOk) list.filterNot { ContentFilter.isAdultChannel(it.name) } else list)
            .sortedByDescending { it.added?.toLongOrNull() ?: it.streamId.toLong() }
            .take(20)

    fun selectCategory(id: String) {
        // Selecting the current category again does not reload.
        if (id == _state.value.selectedCategory) return
        _state.update { it.copy(selectedCategory = id, loading = true, error = null) }
        viewModelScope.launch {
            try {
                // A late answer for a category the user has since left is dropped.
                val all = withContext(Dispatchers.IO) { repo.vodStreams(id) }.distinctBy { it.streamId }
                _state.update { if (it.selectedCategory != id) it else it.copy(items = all, loading = false) }
            } catch (e: Throwable) {
                _state.update { if (it.selectedCategory != id) it else it.copy(loading = false, error = str(R.string.error_vod)) }
                // Mismo mensaje según la cuenta que en la carga inicial.
                val msg = str(AccountState.messageFor(repo, R.string.error_vod))
                _state.update { if (it.error != null) it.copy(error = msg) else it }
            }
        }
    }

    fun onQuery(q: String) = _state.update { it.copy(query = q) }
    fun setSort(s: String) = _state.update { it.copy(sort = s) }
}
