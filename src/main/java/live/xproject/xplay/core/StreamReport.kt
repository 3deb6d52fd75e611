package live.xproject.xplay.core

import android.util.Log

/** A user's report of a broken stream (the player's report dialog), kept in the device log. */
object StreamReport {
    fun report(streamId: Int, title: String, code: String) {
        Log.w("StreamReport", "stream $streamId \"$title\": $code")
    }
}
