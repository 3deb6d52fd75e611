/*
 * Holds the search query text and its loading and loaded flags.
 */
package live.xproject.xplay.ui.search

data class SearchState(
    val query: String = "",
    val loading: Boolean = false,
    val loaded: Boolean = false,
)
