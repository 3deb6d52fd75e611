/*
 * Static helpers that each pass their arguments straight to one Android platform call: building
 * media routing builders, an ArraySet, a SurfaceControl transaction or a SurfaceSyncGroup, setting
 * a bitmap decode's preferred color space, and setting gesture exclusion rects on a time bar. They
 * hold no shared state and need no call order.
 */
package androidx.tracing;

import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.MediaRoute2Info;
import android.media.RouteDiscoveryPreference;
import android.media.RoutingSessionInfo;
import android.util.ArraySet;
import android.view.SurfaceControl;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import java.util.List;

public final /* synthetic */ class PlatformApiCalls {
    public static /* synthetic */ MediaRoute2Info.Builder newMediaRoute2InfoBuilder(String str, CharSequence charSequence) {
        return new MediaRoute2Info.Builder(str, charSequence);
    }

    public static /* synthetic */ RouteDiscoveryPreference.Builder newRouteDiscoveryPreferenceBuilder(List list, boolean z) {
        return new RouteDiscoveryPreference.Builder(list, z);
    }

    /**
     * The builder starts from the given session's values, so callers change only the fields they
     * need before building.
     */
    public static /* synthetic */ RoutingSessionInfo.Builder newRoutingSessionInfoBuilder(RoutingSessionInfo routingSessionInfo) {
        return new RoutingSessionInfo.Builder(routingSessionInfo);
    }

    public static /* synthetic */ RoutingSessionInfo.Builder newRoutingSessionInfoBuilder(String str, String str2) {
        return new RoutingSessionInfo.Builder(str, str2);
    }

    public static /* synthetic */ ArraySet newArraySet() {
        return new ArraySet();
    }

    public static /* synthetic */ void m_3() {
    }

    public static /* synthetic */ SurfaceControl.Transaction newSurfaceControlTransaction() {
        return new SurfaceControl.Transaction();
    }

    public static /* synthetic */ SurfaceSyncGroup newSurfaceSyncGroup(String str) {
        return new SurfaceSyncGroup(str);
    }

    /**
     * The given options object is changed in place, so the color space applies to each later
     * decode that uses it.
     */
    public static /* synthetic */ void setInPreferredColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    /**
     * The list replaces any exclusion rects set on this view earlier, not adds to them.
     */
    public static /* synthetic */ void setSystemGestureExclusionRects(DefaultTimeBar defaultTimeBar, List list) {
        defaultTimeBar.setSystemGestureExclusionRects(list);
    }

    public static /* synthetic */ void m$1() {
    }
}
