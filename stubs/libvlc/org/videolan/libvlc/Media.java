/*
 * Stand-in (tests only) for libVLC's Media: it keeps the address for the player stand-in
 * (MediaPlayer.java here); options and decoder choices are taken and ignored.
 */
package org.videolan.libvlc;

import android.net.Uri;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {
    private final Uri uri;

    public Media(ILibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    public void addOption(String option) {
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void release() {
    }
}
