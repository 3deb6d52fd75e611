package live.xproject.xplay.ui.live

import android.app.Application
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import live.xproject.xplay.core.RecordingController
import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.service.RecordingService

// Part of LiveViewModel, split into its own file.

internal suspend fun LiveViewModel.recordJob(waitMs: Long, stream: LiveStream, title: String) {
    try {
        if (waitMs > 0) delay(waitMs)
        // Hand off to the recording service; remember whether the start went out.
        val started = runCatching {
            RecordingService.start(
                getApplication<Application>(), repo.liveUrl(stream.streamId), title, stream.name, stream.streamId,
            )
        }.isSuccess
        recordStartSent = started
        // Only if the start actually went out, wait (bounded) for the service
        // to report an active recording.
        if (recordStartSent) {
            // Wait at most 3 seconds. On timeout withTimeoutOrNull returns null and the job ends
            // normally, so a silent service cannot keep the pending state alive.
            withTimeoutOrNull(3_000) {
                RecordingController.activeStreamId.first { it != null }
            }
        }
    } finally {
        // This also runs when the job is cancelled during the initial delay, so the start flag and
        // pending marker never outlive this job.
        recordStartSent = false
        _recordPending.value = null    // clear the pending state
    }
}
