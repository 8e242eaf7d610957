/*
 * Runs the media notification and MediaSession for the web player. MainActivity.svc writes the
 * static title, sub and playing fields, then starts this service; each start rebuilds the session
 * metadata, playback state and notification from those fields. Notification buttons are
 * PendingIntents that restart this same service with an action string. onStartCommand forwards
 * toggle, next or prev to the page through MainActivity.js and then rebuilds, while the stop
 * action ends the service.
 */
package com.dalratra.masmou3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;

import unnamed.ForegroundNotifier;
import unnamed.ForegroundStopper;
import unnamed.MediaSessionCallback;
import unnamed.PlayerNotifications;

public class PlayerService extends Service {

    static final String CHANNEL_ID = "play";
    /**
     * Action strings that notification buttons carry back into onStartCommand; each one also seeds
     * its own PendingIntent request code in action().
     */
    static final String A_TOGGLE = "dalratra.toggle", A_NEXT = "dalratra.next", A_PREV = "dalratra.prev", A_STOP = "dalratra.stop";

    // current player state (updated by the web page via the bridge)
    static volatile String title = "", sub = "";
    /**
     * volatile so values written through MainActivity.svc are visible when the notification is
     * built.
     */
    static volatile boolean playing;

    private MediaSession session;

    @Override public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26; IMPORTANCE_LOW keeps the notification
        // silent.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "التشغيل", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(ch);
        }
        session = new MediaSession(this, "Logos");
        session.setCallback(new MediaSessionCallback());
        session.setActive(true);
    }

    @Override public int onStartCommand(Intent i, int flags, int id) {
        // A null intent counts as no action, so the notification is just rebuilt.
        String action = i == null ? null : i.getAction();
        if (A_TOGGLE.equals(action)) MainActivity.js("toggle");
        else if (A_NEXT.equals(action)) MainActivity.js("next");
        else if (A_PREV.equals(action)) MainActivity.js("prev");
        else if (A_STOP.equals(action)) { stopForeground(true); stopSelf(); return START_NOT_STICKY; }

        Notification n = build();
        // The service goes to the foreground on every non-stop start; 7 is the notification id on
        // the pre-29 path.
        if (Build.VERSION.SDK_INT >= 29) ForegroundNotifier.startForeground(this, n); else startForeground(7, n);
        // When not playing, foreground status is dropped right after it was taken.
        // stopForeground(false) keeps the notification, which is not ongoing while paused and so
        // can be swiped away.
        if (!playing) { if (Build.VERSION.SDK_INT >= 24) ForegroundStopper.stopForeground(this); else stopForeground(false); }
        return START_NOT_STICKY;
    }

    private Notification build() {
        // session metadata + state
        session.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, sub)
                .build());
        // The position is reported as unknown at speed 1, so system controls get play or pause
        // state without progress.
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_STOP)
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build());

        Notification.Builder nb = Build.VERSION.SDK_INT >= 26 ? PlayerNotifications.createBuilder(this) : new Notification.Builder(this);
        nb.setSmallIcon(R.drawable.ic_notification)
          .setContentTitle(title)
          .setContentText(sub)
          .setOngoing(playing)
          .setShowWhen(false)
          .setContentIntent(PendingIntent.getActivity(this, 0,
                  new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                  PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0)))
          .addAction(android.R.drawable.ic_media_previous, "السابق", action(A_PREV))
          .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                     playing ? "إيقاف مؤقت" : "تشغيل", action(A_TOGGLE))
          .addAction(android.R.drawable.ic_media_next, "التالي", action(A_NEXT))
          .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0, 1, 2));
        return nb.build();
    }

    private PendingIntent action(String a) {
        Intent i = new Intent(this, PlayerService.class).setAction(a);
        int fl = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        // The action's hashCode gives each button its own request code, and FLAG_UPDATE_CURRENT
        // refreshes an existing PendingIntent rather than making a duplicate.
        return PendingIntent.getService(this, a.hashCode(), i, fl);
    }

    @Override public void onDestroy() {
        // Deactivating before release takes the session out of system media controls.
        if (session != null) { session.setActive(false); session.release(); }
        super.onDestroy();
    }
    /**
     * Start-only service; binding returns null.
     */
    @Override public IBinder onBind(Intent i) { return null; }
}
