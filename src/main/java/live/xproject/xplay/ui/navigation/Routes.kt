/*
 * Holds the route strings for navigation. Most are fixed names, while catchup, VOD detail and
 * series detail are patterns whose placeholders are filled by the builder function beside each
 * one.
 */
package live.xproject.xplay.ui.navigation

import android.net.Uri

/** All app destinations & their route string constants. */
object Routes {
    const val LOGIN = "login"
    const val HOME = "home"
    const val GUIDE = "guide"
    const val SEARCH = "search"
    const val VPN = "vpn"
    const val APPS = "apps"
    const val CATEGORIES = "categories"
    const val MULTIVIEW = "multiview"
    const val PLAYER = "player"
    const val PAYWALL = "paywall"
    const val PROFILES = "profiles"
    const val TRIAL_START = "trial_start"
    const val TRIAL_ENDED = "trial_ended"
    const val ACCOUNTS = "accounts"
    const val RECORDINGS = "recordings"
    const val DOWNLOADS = "downloads"
    const val CATCHUP = "catchup/{streamId}/{channel}"
    /**
     * The channel is encoded so a '/' or a space stays inside one path segment. For example,
     * streamId 7 and channel "News/HD" give "catchup/7/News%2FHD".
     */
    fun catchup(streamId: Int, channel: String) =
        "catchup/$streamId/${Uri.encode(channel)}"
    const val SPORTS = "sports"
    const val INTRO      = "intro"
    const val REMINDERS = "reminders"
    const val VOD_DETAIL = "vod_detail/{vodId}"
    /**
     * Fills the {vodId} placeholder of VOD_DETAIL; an Int needs no encoding.
     */
    fun vodDetail(vodId: Int) = "vod_detail/$vodId"
    const val SERIES_DETAIL = "series_detail/{seriesId}"
    fun seriesDetail(seriesId: Int) = "series_detail/$seriesId"
}
