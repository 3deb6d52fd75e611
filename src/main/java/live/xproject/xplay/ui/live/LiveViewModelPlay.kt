package live.xproject.xplay.ui.live

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.ui.player.PlayItem
import live.xproject.xplay.ui.player.Playback
import live.xproject.xplay.ui.player.ZapChannel

fun LiveViewModel.play(channel: LiveStream, onReady: () -> Unit) {
    viewModelScope.launch {
        // A failed fetch or decode, or an empty EPG list, leaves title null, so playback still
        // starts.
        val title = runCatching {
            withContext(Dispatchers.IO) { repo.shortEpg(channel.streamId) }
                .firstOrNull()?.let { decodeBase64(it.title) }
        }.getOrNull()
        Playback.current = PlayItem(channel.name, repo.liveUrl(channel.streamId), true,
            title, streamId = channel.streamId, icon = channel.streamIcon,
            catchup = channel.tvArchive == 1,
            categoryId = channel.categoryId)
        // zap-run: djamkanal sa trenutne (filtrirane) liste, u redosledu ekrana
        Playback.channels = _state.value.filteredChannels.map {
            ZapChannel(it.num, it.name, it.streamId, it.streamIcon, it.tvArchive == 1, it.categoryId) }
        // Called only once both Playback.current and the zap list are set.
        onReady()
    }
}
