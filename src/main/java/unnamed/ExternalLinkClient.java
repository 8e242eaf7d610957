/*
 * Decides where WebView navigation goes: pages under the app's bundled assets load in place, and
 * web links open in an external app through an ACTION_VIEW intent. Returning true stops the
 * WebView, so every other scheme, null included, is dropped. If no app can handle the intent, the
 * error is swallowed.
 */
package unnamed;

import com.dalratra.masmou3.MainActivity;

public final class ExternalLinkClient extends android.webkit.WebViewClient {
    public final MainActivity activity;

    public ExternalLinkClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(android.webkit.WebView webView, String url) {
        if (url != null) {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                if (url.startsWith("file:///android_asset/")) {
                    return false;
                }
            } else {
                try {
                    this.activity.startActivity(new android.content.Intent("android.intent.action.VIEW", android.net.Uri.parse(url)));
                } catch (Exception ignored) {
                }
            }
        }
        // Reached for http(s) links after the intent is sent, and for any other non-asset URL, so
        // neither loads inside the WebView.
        return true;
    }
}
