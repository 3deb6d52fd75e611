package live.xproject.xplay.ui.guide

import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.data.prefs.ScheduledReminder

// Stores a reminder for a programme on the given channel.
internal class EpgGuideReminderAction(
    private val id: Int,
    private val channel: LiveStream,
    private val prog: EpgProg,
    private val atMs: Long,
) {
    suspend fun run() {
        // The reminder keeps only the id, the channel name, the programme title and atMs. It does
        // not need the LiveStream or EpgProg afterwards.
        ServiceLocator.reminders.add(ScheduledReminder(id, channel.name, prog.title, atMs))
    }
}
