package live.xproject.xplay

import live.xproject.xplay.core.UpdateNotifier

/** One-shot start-up work: the remote brand config, and the update check schedule (until now only
 *  a reboot scheduled it). */
internal suspend fun startupTasks(activity: MainActivity) {
    UpdateNotifier.schedule(activity)
    loadBrandConfig(activity)
}
