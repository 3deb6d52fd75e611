/*
 * Reacts to MediaRouter route events by re-running castDialogRefresh with the router, selector and
 * two Compose states captured at construction. The five overrides ignore the router and route they
 * receive and make the same call, so any added, removed, changed, selected or unselected route
 * triggers one full refresh rather than an update for that route alone.
 */
package live.xproject.xplay.ui.player

import androidx.compose.runtime.MutableState
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter

/**
 * The states are held by reference, so any writes made through them land in the same objects the
 * caller holds and reads.
 */
class CastDialogCallback(
    private val router: MediaRouter,
    private val selector: MediaRouteSelector,
    private val routes: MutableState<List<MediaRouter.RouteInfo>>,
    private val selectedId: MutableState<String>
) : MediaRouter.Callback() {
    override fun onRouteAdded(r: MediaRouter, route: MediaRouter.RouteInfo) {
        castDialogRefresh(
            this.router,
            this.selector,
            this.routes,
            this.selectedId
        )
    }

    override fun onRouteRemoved(r: MediaRouter, route: MediaRouter.RouteInfo) {
        castDialogRefresh(
            this.router,
            this.selector,
            this.routes,
            this.selectedId
        )
    }

    override fun onRouteChanged(r: MediaRouter, route: MediaRouter.RouteInfo) {
        castDialogRefresh(
            this.router,
            this.selector,
            this.routes,
            this.selectedId
        )
    }

    override fun onRouteSelected(r: MediaRouter, route: MediaRouter.RouteInfo) {
        castDialogRefresh(
            this.router,
            this.selector,
            this.routes,
            this.selectedId
        )
    }

    override fun onRouteUnselected(r: MediaRouter, route: MediaRouter.RouteInfo) {
        castDialogRefresh(
            this.router,
            this.selector,
            this.routes,
            this.selectedId
        )
    }
}
