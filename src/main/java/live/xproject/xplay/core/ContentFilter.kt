package live.xproject.xplay.core

import live.xproject.xplay.data.model.Category
import live.xproject.xplay.data.model.LiveStream

/** Kid-profile + adult-content filtering (parental controls + hidden adult category). */
object ContentFilter {

    /**
     * Category names are matched as plain substrings, so "18 " hits only when a space follows the
     * 18.
     */
    private val adultKeywords = listOf(
        "adult", "xxx", "18+", "+18", "porn", "erotic", "sex",
        "18 ", "for adults",
    )

    /** Is this category name adult content? (case-insensitive keyword match) */
    fun isAdult(name: String): Boolean =
        adultKeywords.any { name.contains(it, ignoreCase = true) }

    /** Stricter pattern for *channel names* — whole-word so "Essex"/"Middlesex" aren't hit. */
    private val adultWord = Regex("(?i)\\b(xxx|porn|porno|erotic|erotik|adult|sex|sexy)\\b|18\\+|\\+18")
    /** Is this individual channel name adult content? (word-boundary match) */
    fun isAdultChannel(name: String): Boolean = adultWord.containsMatchIn(name)

    /**
     * The currently visible live channels: parental PIN not yet passed + the category-hide list
     * applied, and the adult keyword scan run over individual channel names. One category
     * lookup serves both filters.
     */
    suspend fun visibleLiveChannels(all: List<LiveStream>): List<LiveStream> {
        // Returns early without reading any profile or preference state.
        if (all.isEmpty()) return all
        val kids = ServiceLocator.profiles.isActiveKids()
        // A kids profile always counts as locked, whatever the adult preference says.
        val adultAllowed = !kids && ServiceLocator.appPrefs.adultAllowedOnce()
        val hidden = ServiceLocator.categoryPrefs.hiddenOnce("live")
        // If categories can't be fetched, no category is hidden, but the channel-name scan below
        // still applies when locked.
        val cats = runCatching { ServiceLocator.xtream.liveCategories() }.getOrDefault(emptyList())
        val hiddenCatIds = cats
            .filter { (!adultAllowed && isAdult(it.categoryName)) || it.categoryId in hidden }
            .map { it.categoryId }
            .toSet()
        // Nothing to hide by category and no name scan needed, so the input is returned as is.
        if (hiddenCatIds.isEmpty() && adultAllowed) return all
        return all.filter {
            // The name scan also catches adult channels that sit inside non-adult categories.
            it.categoryId !in hiddenCatIds && (adultAllowed || !isAdultChannel(it.name))
        }
    }

    /**
     * Filter a category list for the active profile: kids never see adult categories; adults do
     * unless they haven't passed the PIN this session (adultAllowed).
     */
    fun categories(cats: List<Category>, kids: Boolean, adultAllowed: Boolean = false): List<Category> =
        if (kids || !adultAllowed) cats.filterNot { isAdult(it.categoryName) } else cats

    /**
     * Full category policy for the active profile:
     *  1. kids / locked adults → drop adult-named categories,
     *  2. drop the user's hidden categories,
     *  3. pin the user's pinned ids to the top (falling back gracefully if none resolve).
     */
    fun categories(
        cats: List<Category>,
        kids: Boolean,
        adultAllowed: Boolean,
        hidden: Set<String>,
        pinned: List<String>,
    ): List<Category> {
        // The adult filter runs before the hidden filter; both come from the same source list.
        val base = categories(cats, kids, adultAllowed)
            .let { list -> if (hidden.isEmpty()) list else list.filterNot { it.categoryId in hidden } }
        // If hiding would leave nothing (e.g. every category hidden?), never show an empty list.
        val visible = if (base.isEmpty()) cats.let { list ->
            if (!kids && adultAllowed) list else list.filterNot { isAdult(it.categoryName) }
        } else base
        if (pinned.isEmpty()) return visible
        // Pinned ids absent from the visible list are dropped, and pinned order is kept.
        val byId = visible.associateBy { it.categoryId }
        val pinnedCats = pinned.mapNotNull { byId[it] }
        return if (pinnedCats.isEmpty()) visible
        else pinnedCats + visible.filterNot { c -> pinnedCats.any { it.categoryId == c.categoryId } }
    }
}
