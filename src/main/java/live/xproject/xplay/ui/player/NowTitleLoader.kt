package live.xproject.xplay.ui.player

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.delay
import live.xproject.xplay.data.repository.XtreamRepository

/** Carga perezosa del programa actual (solo para lo que se pinta). No marca "" si no hay caché:
 *  re-consulta tras un delay para datos que tardan en llegar. Los bloqueados pinta vacío. */
private suspend fun loadNowTitle(
    now: SnapshotStateMap<Int, String>,
    repo: XtreamRepository,
    rowsNow: State<List<ZapChannel>>,
    lockedNow: State<(ZapChannel) -> Boolean>,
    sid: Int,
) {
    // Ids of zero or below, and ids already in the map (even with an empty title), are skipped, so
    // each id is looked up at most once.
    if (sid <= 0 || now.containsKey(sid)) return
    // Locked channels never get an entry, so their rows show an empty title.
    if (rowsNow.value.find { it.streamId == sid }?.let { lockedNow.value(it) } == true) return
    // With no fresh cached listing, wait 350 ms, then fetch.
    val listings = ZapEpg.fresh(repo, sid) ?: run {
        delay(350)
        ZapEpg.fetch(repo, sid)
    }
    // Timestamp in epoch seconds.
    val np = ZapEpg.nowNext(listings, System.currentTimeMillis() / 1000).first
    // Stores an empty title when nothing is on now, which stops later lookups for this id.
    now[sid] = np?.title ?: ""
}
