/*
 * Forwards each search query string, unchanged, to the view model's onQuery.
 */
package live.xproject.xplay.ui.multiview

internal class ChannelPickerQueryHandler(private val viewModel: MultiviewViewModel) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.onQuery(query)
    }
}
