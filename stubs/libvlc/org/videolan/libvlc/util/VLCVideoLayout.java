/*
 * Stand-in (tests only) for libVLC's video surface: an empty FrameLayout. Part of the player
 * stand-in described in ../MediaPlayer.java.
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) {
        super(context);
    }
}
