/*
 * Drives a live-TV programme guide. It loads the live categories, opens a first category, fetches
 * its channels, and fetches short programme listings for each channel on demand. Every result goes
 * into one GuideState exposed as a StateFlow, and network calls run on the IO dispatcher inside
 * viewModelScope. While the parental lock is closed, a locked category's channels are not fetched;
 * its id is held so onUnlocked can load it later.
 */
package live.xproject.xplay.ui.guide

import android.app.Application
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live.xproject.xplay.R
import live.xproject.xplay.core.ParentalLock
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.model.EpgListing
import live.xproject.xplay.ui.live.decodeBase64

class EpgGuideViewModel(app: Application) : AndroidViewModel(app) {
    private fun str(@StringRes id: Int): String = getApplication<Application>().getString(id)

    private val repo = ServiceLocator.xtream

    private val _state = MutableStateFlow(GuideState())
    val state: StateFlow<GuideState> = _state.asStateFlow()

    /** Streams IDs de los que ya pedimos guía (evita recargar). */
    private val requested = HashSet<Int>()

    /** Categoría seleccionada cuando se intentó abrir una bloqueada sin PIN. */
    private var heldCategory: String? = null

    init {
        load()
    }

    fun load() {
        // Any earlier error is cleared before starting; the success update below sets loading back
        // to false.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                val cats = withContext(Dispatchers.IO) { repo.liveCategories() }
                // Se abre la primera categoría no bloqueada mientras no se haya desbloqueado.
                val locked = if (ParentalLock.isUnlocked()) emptySet()
                    else ServiceLocator.locks.lockedLiveCategoriesOnce()
                // Falls back to the first category even if it is locked, for example when every
                // category is locked. In that case firstIsLocked is true and no channels are
                // fetched. If cats is empty, firstId is null and liveStreams is called with null.
                val first = cats.firstOrNull { it.categoryId !in locked } ?: cats.firstOrNull()
                val firstId = first?.categoryId
                val firstIsLocked = firstId != null && firstId in locked
                heldCategory = if (firstIsLocked) firstId else null
                val channels = if (firstIsLocked) emptyList()
                    else withContext(Dispatchers.IO) { repo.liveStreams(firstId) }
                _state.update {
                    it.copy(
                        categories = cats,
                        selectedCategory = firstId,
                        channels = channels,
                        loading = false
                    )
                }
            } catch (e: Throwable) {
                // A failure anywhere in the block keeps the previous categories and channels and
                // only sets the error text.
                _state.update { it.copy(loading = false, error = str(R.string.error_live)) }
            }
        }
    }

    /** Cambia la categoría y carga sus canales. */
    fun selectCategory(id: String, force: Boolean = false) {
        // force skips this same-category check, so onUnlocked can reload the category already
        // shown.
        if (!force && id == _state.value.selectedCategory) return
        heldCategory = null
        // Clearing requested together with epg lets ensureEpg fetch listings again for the new
        // category's channels.
        requested.clear()
        _state.update { it.copy(selectedCategory = id, epg = emptyMap(), loading = true, error = null) }
        viewModelScope.launch {
            if (!ParentalLock.isUnlocked()) {
                val locked = ServiceLocator.locks.lockedLiveCategoriesOnce()
                if (id in locked) {
                    // The category is only held if the user has not moved to another one while the
                    // lock check was suspended.
                    if (_state.value.selectedCategory == id) {
                        heldCategory = id
                        _state.update { it.copy(channels = emptyList(), loading = false) }
                    }
                    return@launch
                }
            }
            try {
                val channels = withContext(Dispatchers.IO) { repo.liveStreams(id) }
                // A late answer for a category the user has since left is dropped.
                _state.update { if (it.selectedCategory != id) it else it.copy(channels = channels, loading = false) }
            } catch (e: Throwable) {
                _state.update { if (it.selectedCategory != id) it else it.copy(loading = false, error = str(R.string.error_live)) }
            }
        }
    }

    /** Desbloqueada la categoría retenida: cargarla. */
    fun onUnlocked() {
        // Does nothing unless a locked category is being held.
        val held = heldCategory ?: return
        heldCategory = null
        selectCategory(held, force = true)
    }

    /** Carga (una sola vez por canal) el short EPG del canal. */
    fun ensureEpg(streamId: Int) {
        // add returns false for an id already in the set, so each stream is fetched at most once
        // until selectCategory clears it. A failed fetch still counts as requested.
        if (!requested.add(streamId)) return
        viewModelScope.launch {
            // Any error stores an empty list for the stream, so it shows as loaded with no
            // programmes.
            val progs = runCatching {
                val listings = withContext(Dispatchers.IO) { repo.shortEpg(streamId) }
                listings.mapNotNull { l: EpgListing ->
                    val startN = l.startTimestamp?.toLongOrNull()
                    val stopN = l.stopTimestamp?.toLongOrNull()
                    if (startN != null && stopN != null)
                        EpgProg(decodeBase64(l.title), startN, stopN) else null
                }.sortedBy { it.start }
            }.getOrDefault(emptyList())
            // The result is merged without checking the category, so a late answer after a switch
            // adds an entry to the new epg map.
            _state.update { it.copy(epg = it.epg + (streamId to progs)) }
        }
    }
}
