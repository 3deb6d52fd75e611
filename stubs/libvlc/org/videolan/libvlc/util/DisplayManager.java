/*
 * Stand-in (tests only) for libVLC's display manager, named in MediaPlayer.attachViews (the app
 * passes null). Part of the player stand-in described in ../MediaPlayer.java.
 */
package org.videolan.libvlc.util;

public class DisplayManager {
}
