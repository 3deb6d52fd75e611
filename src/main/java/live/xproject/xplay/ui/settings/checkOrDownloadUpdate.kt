/*
 * Runs one step of the update flow: a version check when available is false, otherwise a download
 * followed by an install.
 */
package live.xproject.xplay.ui.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import live.xproject.xplay.core.UpdateManager

internal suspend fun checkOrDownloadUpdate(
    available: Boolean,
    downloadingStr: String,
    context: Context,
    checkingStr: String,
    upToDateStr: String,
    busy: MutableState<Boolean>,
    status: MutableState<String?>,
    info: MutableState<UpdateManager.Info?>,
) {
    if (!available) {
        busy.value = true
        status.value = checkingStr
        val latest = UpdateManager.check()
        info.value = latest
        busy.value = false
        // Status is cleared only when a newer release came back, while a null result or a version
        // that is not newer shows the up-to-date text.
        status.value = if (latest != null && UpdateManager.isNewer(latest)) {
            null
        } else {
            upToDateStr
        }
    } else {
        busy.value = true
        status.value = downloadingStr
        // This needs info to have been filled by an earlier check, because the url comes from it.
        val apk = UpdateManager.download(context, info.value!!.url)
        busy.value = false
        // The install only happens when the download returned a file.
        if (apk != null) {
            UpdateManager.install(context, apk)
        }
    }
}
