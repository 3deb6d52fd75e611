/*
 * Holds the series list screen state and publishes it through one StateFlow. load fetches the
 * filtered categories, picks one, and fetches that category's series with duplicates by seriesId
 * removed. Init runs load once, then reloads when the RefreshBus tick number rises, and 400 ms
 * after the hidden or pinned series categories change. selectCategory fetches only the items for a
 * new category and ignores answers that arrive after the selection has moved on. On failure, both
 * paths first show a generic error, then replace it with a message from AccountState.
 */
package live.xproject.xplay.ui.series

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

class SeriesViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = ServiceLocator.xtream
    private val _state = MutableStateFlow(SeriesListState())
    val state: StateFlow<SeriesListState> = _state.asStateFlow()

    private fun str(id: Int) = getApplication<Application>().getString(id)

    init {
        load()
        viewModelScope.launch {
            // Starting from the current tick number means the value already present at launch
            // doesn't cause a second load. For example, with last at 3, a tick of 4 reloads, but a
            // repeated 4 does not.
            var last = RefreshBus.tick.value.n
            RefreshBus.tick.collect { t ->
                if (t.n > last) { last = t.n; load(silent = t.silent) }
            }
        }
        // Re-aplica oculto/fijado cuando cambian, con una breve espera.
        viewModelScope.launch {
            ServiceLocator.categoryPrefs.let { prefs ->
                combine(prefs.hidden("series"), prefs.pinned("series")) { h, p -> h to p }
            }.distinctUntilChanged().drop(1).collectLatest {
                delay(400)
                load()
            }
        }
    }

    fun load(silent: Boolean = false) {
        // A silent load keeps the current spinner and error as they are, so background refreshes
        // don't flash the UI.
        _state.update { it.copy(loading = if (silent) it.loading else true, error = if (silent) it.error else null) }
        viewModelScope.launch {
            runCatching {
                val kidsOn = ServiceLocator.profiles.isActiveKids()
                val adultOk = ServiceLocator.appPrefs.adultAllowedOnce()
                val prefs = ServiceLocator.categoryPrefs
                val cats = ContentFilter.categories(
                    withContext(Dispatchers.IO) { repo.seriesCategories() },
                    kidsOn, adultOk,
                    prefs.hiddenOnce("series"), prefs.pinnedOnce("series")
                )
                // Conserva la categoría elegida en una recarga silenciosa.
                val current = _state.value.selectedCategory
                // Only a silent reload keeps the current category, and only if it survives
                // filtering. Otherwise the first category is used, or null when no categories
                // remain.
                val keep = if (silent && current != null
                    && cats.any { it.categoryId == current }) current
                else cats.firstOrNull()?.categoryId
                val series = withContext(Dispatchers.IO) { repo.series(keep) }.distinctBy { it.seriesId }
                _state.update {
                    it.copy(
                        categories = cats, selectedCategory = keep,
                        items = series, loading = false, error = null
                    )
                }
                // Marca el catálogo como cargado.
                CatalogSync.markLoaded()
            }.onFailure {
                // When a silent reload fails while items are already showing, the error is cleared
                // and the account message lookup is skipped.
                val hasContent = silent && _state.value.items.isNotEmpty()
                _state.update { it.copy(loading = false, error = if (hasContent) null else str(R.string.error_series)) }
                if (hasContent) return@launch
                // Sustituye el error genérico por el mensaje que da el estado de la cuenta.
                val msg = str(AccountState.messageFor(repo, R.string.error_series))
                // The account message replaces the error only if one is still set at this point.
                _state.update { if (it.error != null) it.copy(error = msg) else it }
            }
        }
    }

    fun setSort(s: String) = _state.update { it.copy(sort = s) }

    /** Cambia de categoría y muestra el spinner de inmediato. */
    fun selectCategory(id: String) {
        // Choosing the category that is already selected triggers no fetch and no spinner.
        if (id == _state.value.selectedCategory) return
        _state.update { it.copy(selectedCategory = id, loading = true, error = null) }
        viewModelScope.launch {
            // A late answer for a category the user has since left is dropped.
            runCatching { withContext(Dispatchers.IO) { repo.series(id) }.distinctBy { it.seriesId } }
                .onSuccess { items -> _state.update { if (it.selectedCategory != id) it else it.copy(items = items, loading = false) } }
                .onFailure {
                    _state.update { if (it.selectedCategory != id) it else it.copy(loading = false, error = str(R.string.error_series)) }
                    // Igual que en load: mensaje según el estado de la cuenta.
                    val msg = str(AccountState.messageFor(repo, R.string.error_series))
                    // This replacement checks only that an error is set, not which category is
                    // currently selected.
                    _state.update { if (it.error != null) it.copy(error = msg) else it }
                }
        }
    }
}
