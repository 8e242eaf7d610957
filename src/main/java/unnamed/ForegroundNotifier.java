/*
 * Puts the player service in the foreground with the given notification as id 7 and a service-type
 * flag.
 */
package unnamed;

import android.app.Notification;

import com.dalratra.masmou3.PlayerService;

public abstract class ForegroundNotifier {
    public static void startForeground(PlayerService playerService, Notification notification) {
        playerService.startForeground(7, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }
}
