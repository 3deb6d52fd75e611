/*
 * Stand-in (tests only) for libVLC's MediaPlayer, which needs libVLC's native library. It decodes
 * nothing. play() reads the first byte at the media's address (http(s) or a file) on a worker
 * thread, then raises on the main thread the events a real player would: Opening, and then either
 * EncounteredError, or Buffering 100 %, Playing, Vout, LengthChanged and a TimeChanged every half
 * second while playing. On-demand media last LENGTH_MS and end with EndReached; a live stream
 * (/live/ in its path) has no length and never ends. pause, stop, setTime and the volume act as
 * on a real player. With the other files here it replaces org.videolan.libvlc on the test class
 * path only (pom.xml, add-stand-ins).
 */
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    public static class Event extends AbstractVLCEvent {
        public static final int Opening = 258;
        public static final int Buffering = 259;
        public static final int Playing = 260;
        public static final int Paused = 261;
        public static final int Stopped = 262;
        public static final int EndReached = 265;
        public static final int EncounteredError = 266;
        public static final int TimeChanged = 267;
        public static final int LengthChanged = 273;
        public static final int Vout = 274;

        Event(int type, long arg1, float argf1) {
            super(type, arg1, argf1);
        }

        public long getTimeChanged() { return arg1; }

        public long getLengthChanged() { return arg1; }

        public int getVoutCount() { return (int) arg1; }

        public float getBuffering() { return argf1; }
    }

    public interface EventListener extends AbstractVLCEvent.Listener<Event> {
    }

    static final long LENGTH_MS = 120_000, TICK_MS = 500;

    private enum State { IDLE, OPENING, PLAYING, PAUSED, ENDED }

    private final Handler main = new Handler(Looper.getMainLooper());
    private EventListener listener;
    private IMedia media;
    private State state = State.IDLE;
    private int run;          // bumped whenever what was started is dropped, so its late work is ignored
    private long time, length;
    private int volume = 100;
    private boolean released;

    public MediaPlayer(ILibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) { this.listener = listener; }

    public void setMedia(IMedia media) {
        this.media = media;
        reset(State.IDLE);
    }

    public IMedia getMedia() { return media; }

    public void attachViews(VLCVideoLayout layout, DisplayManager dm, boolean subtitles, boolean textureView) {
    }

    public void detachViews() {
    }

    public void play() {
        if (released || media == null || state == State.OPENING || state == State.PLAYING) return;
        if (state == State.PAUSED) {
            state = State.PLAYING;
            raise(Event.Playing, 0, 0f);
            tick(run);
            return;
        }
        reset(State.OPENING);
        raise(Event.Opening, 0, 0f);
        int mine = run;
        Uri uri = media.getUri();
        new Thread(() -> {
            boolean ok = readable(uri);
            main.post(() -> opened(mine, ok, uri));
        }, "vlc-stand-in").start();
    }

    private void opened(int mine, boolean ok, Uri uri) {
        if (mine != run) return;
        if (!ok) {
            state = State.IDLE;
            raise(Event.EncounteredError, 0, 0f);
            return;
        }
        state = State.PLAYING;
        length = String.valueOf(uri.getPath()).contains("/live/") ? 0 : LENGTH_MS;
        raise(Event.Buffering, 0, 100f);
        raise(Event.Playing, 0, 0f);
        raise(Event.Vout, 1, 0f);
        if (length > 0) raise(Event.LengthChanged, length, 0f);
        tick(mine);
    }

    private void tick(int mine) {
        main.postDelayed(() -> {
            if (mine != run || state != State.PLAYING) return;
            time += TICK_MS;
            if (length > 0 && time >= length) {
                time = length;
                state = State.ENDED;
                raise(Event.TimeChanged, time, 0f);
                raise(Event.EndReached, 0, 0f);
                return;
            }
            raise(Event.TimeChanged, time, 0f);
            tick(mine);
        }, TICK_MS);
    }

    private static boolean readable(Uri uri) {
        try {
            String scheme = String.valueOf(uri.getScheme());
            if (scheme.equals("file")) return new File(String.valueOf(uri.getPath())).canRead();
            URLConnection c = new URL(uri.toString()).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            try (InputStream in = c.getInputStream()) {
                return in.read() >= 0;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public void pause() {
        if (state != State.PLAYING) return;
        state = State.PAUSED;
        raise(Event.Paused, 0, 0f);
    }

    public void stop() {
        if (state == State.IDLE) return;
        reset(State.IDLE);
        raise(Event.Stopped, 0, 0f);
    }

    public void release() {
        reset(State.IDLE);
        released = true;
        listener = null;
    }

    public boolean isPlaying() { return state == State.PLAYING; }

    public long getTime() { return time; }

    public long setTime(long time) {
        this.time = Math.max(0, length > 0 ? Math.min(time, length) : time);
        raise(Event.TimeChanged, this.time, 0f);
        return this.time;
    }

    public long getLength() { return length; }

    public int getVolume() { return volume; }

    public int setVolume(int volume) {
        this.volume = volume;
        return 0;
    }

    /** A 1280×720 track once the video is out. */
    public IMedia.VideoTrack getCurrentVideoTrack() {
        return state == State.PLAYING || state == State.PAUSED ? new IMedia.VideoTrack(1280, 720) : null;
    }

    public boolean addSlave(int type, Uri uri, boolean select) {
        return media != null;
    }

    private void reset(State next) {
        run++;
        state = next;
        time = 0;
        length = 0;
    }

    private void raise(int type, long arg1, float argf1) {
        main.post(() -> {
            EventListener l = listener;
            if (l != null && !released) l.onEvent(new Event(type, arg1, argf1));
        });
    }
}
