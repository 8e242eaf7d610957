/*
 * Takes the player service out of the foreground by passing a flag to stopForeground.
 */
package unnamed;

import com.dalratra.masmou3.PlayerService;

public abstract class ForegroundStopper {
    public static void stopForeground(PlayerService playerService) {
        playerService.stopForeground(android.app.Service.STOP_FOREGROUND_DETACH);
    }
}
