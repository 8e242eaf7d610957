/*
 * Small static wrappers that build a notification on the "play" channel and start a foreground
 * service from the activity; both calls need API level 26 or higher.
 */
package unnamed;

import android.app.Notification;
import android.content.Intent;

import com.dalratra.masmou3.MainActivity;
import com.dalratra.masmou3.PlayerService;

public abstract class PlayerNotifications {
    public static Notification.Builder createBuilder(PlayerService playerService) {
        return new Notification.Builder(playerService, "play");
    }

    public static void startForegroundService(MainActivity mainActivity, Intent intent) {
        mainActivity.startForegroundService(intent);
    }
}
