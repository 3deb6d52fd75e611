/*
 * Stand-in (tests only) for libVLC's media interface, part of the player stand-in described in
 * MediaPlayer.java here.
 */
package org.videolan.libvlc.interfaces;

import android.net.Uri;

public interface IMedia {
    Uri getUri();

    void release();

    class VideoTrack {
        public final int width;
        public final int height;

        public VideoTrack(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
