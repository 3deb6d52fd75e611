/*
 * Keeps a fixed, ordered list of avatar keys with their drawables and finds a key's drawable by
 * scanning that list.
 */
package live.xproject.xplay.ui.profiles

import live.xproject.xplay.R

/** Profile avatars as (key, drawable resource) pairs. */
object Avatars {
    val figures: List<Pair<String, Int>> = listOf(
        "man" to R.drawable.av_man,
        "woman" to R.drawable.av_woman,
        "cat" to R.drawable.av_cat,
        "dog" to R.drawable.av_dog,
        "bear" to R.drawable.av_bear,
        "robot" to R.drawable.av_robot,
        "alien" to R.drawable.av_alien,
        "ghost" to R.drawable.av_ghost,
        "star" to R.drawable.av_star,
        "heart" to R.drawable.av_heart,
    )

    /**
     * Compares keys exactly and returns the first match's drawable, or null for a key not listed,
     * such as "fox" or "Cat".
     */
    fun resFor(key: String): Int? = figures.firstOrNull { it.first == key }?.second
}
