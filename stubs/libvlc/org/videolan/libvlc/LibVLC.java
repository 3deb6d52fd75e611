/*
 * Stand-in (tests only) for libVLC's instance, which loads the native library; it holds nothing.
 * Part of the player stand-in described in MediaPlayer.java here.
 */
package org.videolan.libvlc;

import android.content.Context;
import java.util.List;
import org.videolan.libvlc.interfaces.ILibVLC;

public class LibVLC implements ILibVLC {
    public LibVLC(Context context, List<String> options) {
    }

    public void release() {
    }
}
