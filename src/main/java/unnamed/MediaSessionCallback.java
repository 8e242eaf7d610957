/*
 * Sends media-session button presses (play, pause, next, previous, stop) to MainActivity.js as
 * plain command strings.
 */
package unnamed;

import com.dalratra.masmou3.MainActivity;

public final class MediaSessionCallback extends android.media.session.MediaSession.Callback {
    /**
     * Play and pause both send "toggle", so the command names no target state, and a play and a
     * pause cannot be told apart downstream.
     */
    @Override // android.media.session.MediaSession.Callback
    public final void onPause() {
        MainActivity.js("toggle");
    }

    @Override // android.media.session.MediaSession.Callback
    public final void onPlay() {
        MainActivity.js("toggle");
    }

    @Override // android.media.session.MediaSession.Callback
    public final void onSkipToNext() {
        MainActivity.js("next");
    }

    @Override // android.media.session.MediaSession.Callback
    public final void onSkipToPrevious() {
        MainActivity.js("prev");
    }

    @Override // android.media.session.MediaSession.Callback
    public final void onStop() {
        MainActivity.js("stop");
    }
}
