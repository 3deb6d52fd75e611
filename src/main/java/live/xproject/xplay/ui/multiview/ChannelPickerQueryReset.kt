/*
 * Passes the given string straight to viewModel.onQuery, the same call that
 * ChannelPickerQueryHandler makes.
 */
package live.xproject.xplay.ui.multiview

internal class ChannelPickerQueryReset(private val viewModel: MultiviewViewModel) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.onQuery(query)
    }
}
