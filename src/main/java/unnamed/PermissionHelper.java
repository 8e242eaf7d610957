/*
 * Requests the given runtime permissions under request code 1, which comes back in the result
 * callback.
 */
package unnamed;

import com.dalratra.masmou3.MainActivity;

public abstract class PermissionHelper {
    public static void requestPermissions(MainActivity mainActivity, String[] permissions) {
        mainActivity.requestPermissions(permissions, 1);
    }
}
