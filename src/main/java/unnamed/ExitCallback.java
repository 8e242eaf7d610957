/*
 * Receives the result of a JavaScript evaluation and finishes the activity unless the returned
 * text contains the character 1.
 */
package unnamed;

import com.dalratra.masmou3.MainActivity;

public final class ExitCallback implements android.webkit.ValueCallback<String> {
    public final MainActivity activity;

    public ExitCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(String result) {
        // A substring test, so "1", "10" or a quoted "\"1\"" all keep the activity open, while
        // null closes it.
        if (result == null || !result.contains("1")) {
            this.activity.finish();
        }
    }
}
