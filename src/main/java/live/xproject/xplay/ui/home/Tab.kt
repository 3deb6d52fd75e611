/*
 * Lists the home screen tabs, each pairing a string resource label with a rounded Material icon.
 */
package live.xproject.xplay.ui.home

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.LiveTv
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.ui.graphics.vector.ImageVector

import live.xproject.xplay.R

/**
 * Entry order fixes each tab's ordinal and its position in entries; the StringRes annotation lets
 * lint check that labelRes is a string resource.
 */
internal enum class Tab(@StringRes val labelRes: Int, val icon: ImageVector) {
    LIVE (R.string.tab_live,     Icons.Rounded.LiveTv),
    VOD  (R.string.tab_movies,   Icons.Rounded.Movie),
    SERIES(R.string.tab_series,  Icons.Rounded.Tv),
    MYLIST(R.string.tab_mylist,  Icons.Rounded.VideoLibrary),
    SETTINGS(R.string.tab_settings, Icons.Rounded.Settings),
}
