/*
 * Tests PlayerService, which the Bridge's media calls start with intents, and the routes by which
 * remote controls reach the page. The first test replays each started intent into one
 * ServiceController, checks the notification title, text and three action buttons, then stops and
 * destroys the service and checks its session. The second sends the service's action intents and
 * calls the session callback directly, reading the evaluated script to see which command the page
 * was sent.
 */
package com.dalratra.masmou3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.session.MediaSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import unnamed.MediaSessionCallback;

/** The media notification and the remote controls, started from the intents that the Bridge sends. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    @Test public void mediaShowsTheNotificationAndSessionAndMediaStopEndsThem() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        MainActivity.Bridge bridge = MainActivityTest.bridge(a);
        Application app = RuntimeEnvironment.getApplication();

        bridge.media("سورة الفاتحة", "القارئ", true);
        // The service is built from the exact intent the Bridge started; startCommand takes flags
        // 0 and start id 1.
        ServiceController<PlayerService> c = Robolectric.buildService(PlayerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        PlayerService s = c.get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("سورة الفاتحة", shadowOf(n).getContentTitle());
        assertEquals("القارئ", shadowOf(n).getContentText());
        // Three actions in order: previous, the play/pause toggle, next.
        assertEquals("السابق", n.actions[0].title);
        assertEquals("إيقاف مؤقت", n.actions[1].title);
        assertEquals("التالي", n.actions[2].title);
        // While playing, the service stays in the foreground.
        assertFalse(shadowOf(s).isForegroundStopped());
        // Robolectric keeps no metadata or playback state that a MediaSession sets, so only its
        // token in the notification and its being active can be read back.
        MediaSession session = ReflectionHelpers.getField(s, "session");
        assertEquals(session.getSessionToken(), n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        assertTrue(session.isActive());

        // A paused state changes the toggle's title and takes the service out of the foreground.
        bridge.media("سورة الفاتحة", "القارئ", false);
        c.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals("تشغيل", shadowOf(s).getLastForegroundNotification().actions[1].title);
        assertTrue(shadowOf(s).isForegroundStopped());

        bridge.mediaStop();
        // mediaStop asks the system to stop PlayerService rather than sending another start.
        assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        c.destroy();
        // Destroying the service leaves its session inactive.
        assertFalse(session.isActive());
    }

    @Test public void notificationButtonsAndSessionCallbacksReachThePage() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        ServiceController<PlayerService> c = Robolectric.buildService(PlayerService.class).create();
        // Each action constant must turn into the matching page command.
        for (String[] ac : new String[][]{{PlayerService.A_TOGGLE, "toggle"}, {PlayerService.A_NEXT, "next"}, {PlayerService.A_PREV, "prev"}}) {
            c.withIntent(new Intent(a, PlayerService.class).setAction(ac[0])).startCommand(0, 1);
            assertEquals("window.__dalratra&&__dalratra.cmd(\"" + ac[1] + "\")", shadowOf(a.web).getLastEvaluatedJavascript());
        }
        // The callback that PlayerService gives its MediaSession.
        MediaSessionCallback callback = new MediaSessionCallback();
        String[] sent = new String[5];
        // Play, pause, next, previous and stop, pressed in that order.
        Runnable[] presses = {callback::onPlay, callback::onPause, callback::onSkipToNext, callback::onSkipToPrevious, callback::onStop};
        for (int i = 0; i < presses.length; i++) {
            presses[i].run();
            // Keeps only the command name from the last script.
            sent[i] = shadowOf(a.web).getLastEvaluatedJavascript().replaceAll(".*cmd\\(\"(\\w+)\"\\)", "$1");
        }
        assertArrayEquals(new String[]{"play", "pause", "next", "prev", "stop"}, sent);
    }
}
