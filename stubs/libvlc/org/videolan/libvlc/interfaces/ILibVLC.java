/*
 * Stand-in (tests only) for libVLC's instance interface, part of the player stand-in described in
 * MediaPlayer.java here.
 */
package org.videolan.libvlc.interfaces;

public interface ILibVLC {
}
