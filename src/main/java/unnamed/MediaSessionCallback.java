/*
 * Sends media-session button presses (play, pause, next, previous, stop) to MainActivity.js as
 * plain command strings.
 */
package unnamed;

import com.dalratra.masmou3.MainActivity;

public final class MediaSessionCallback extends android.media.session.MediaSession.Callback {
    /**
     * Play and pause each name their target state, so a pause while paused keeps playback paused.
     */
    @Override // android.media.session.MediaSession.Callback
    public final void onPause() {
        MainActivity.js("pause");
    }

    @Override // android.media.session.MediaSession.Callback
    public final void onPlay() {
        MainActivity.js("play");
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
