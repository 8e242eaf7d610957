/*
 * Checks MainActivity's page setup, the NativeDL backup calls, the back key and link handling
 * under Robolectric. Each test builds a fresh activity and reads the WebView's shadow for the
 * loaded URL, registered interface and last evaluated script. The backup tests drive the picker
 * round trip by reading the started intent and feeding a result back with a file URI. The static
 * bridge helper is shared with the other test classes.
 */
package com.dalratra.masmou3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The first activity requests POST_NOTIFICATIONS, and a second one built in the same test is
     * expected to request nothing.
     */
    @Test public void startLoadsPageWithBridgeAndAsksForNotificationsOnce() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        ShadowWebView w = shadowOf(a.web);
        assertEquals("file:///android_asset/index.html", w.getLastLoadedUrl());
        assertTrue(w.getJavascriptInterface("NativeDL") instanceof MainActivity.Bridge);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);

        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    /**
     * Returns the object the activity registered under the name NativeDL, cast to its Bridge type.
     */
    static MainActivity.Bridge bridge(MainActivity a) {
        return (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("NativeDL");
    }

    @Test public void quickBackupRoundTrips() {
        MainActivity.Bridge b = bridge(Robolectric.setupActivity(MainActivity.class));
        // Before any export, import gives an empty string.
        assertEquals("", b.importData());
        String json = "[{\"id\":\"a1\",\"title\":\"سورة\"}]";
        // Export returns a path ending in the backup file name, and import must give back the same
        // text, Arabic included.
        assertTrue(b.exportData(json).endsWith("dalratra-backup.json"));
        assertEquals(json, b.importData());
    }

    @Test public void saveBackupWritesWhereThePickerPoints() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity sa = shadowOf(a);
        String json = "[{\"title\":\"سورة\"}]";
        // saveBackup returns true and starts a create-document picker; the JSON waits until the
        // picker answers.
        assertTrue(bridge(a).saveBackup(json));
        Intent picker = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        File f = new File(a.getCacheDir(), "saved.json");
        // Answering with a file URI makes the activity write the pending JSON there as UTF-8.
        sa.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        assertEquals(json, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        // The page's message function is guarded by an existence check, so the call is harmless if
        // the page lacks it.
        assertEquals("window.__dalratraMsg&&__dalratraMsg(\"تم حفظ النسخة الاحتياطية في المكان الذي اخترته\")",
                shadowOf(a.web).getLastEvaluatedJavascript());

        bridge(a).saveBackup(json);
        picker = sa.getNextStartedActivityForResult().intent;
        sa.receiveResult(picker, Activity.RESULT_CANCELED, null);
        // A cancelled picker drops the pending text.
        assertNull(a.pendingBackup);
    }

    @Test public void openBackupHandsTheFileTextToThePage() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        assertTrue(bridge(a).openBackup());
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // One ASCII byte first, so a two-byte Arabic letter straddles the 8 KB read edge.
        String text = "[" + "م".repeat(5000) + "]";
        File f = new File(a.getCacheDir(), "picked.json");
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        // The whole text must reach the page inside one evaluated call with no letter broken.
        assertEquals("window.__dalratraBackup&&__dalratraBackup(\"" + text + "\")", shadowOf(a.web).getLastEvaluatedJavascript());
    }

    @Test public void backKeyAsksThePageAndFinishesUnlessItAnswers1() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // The back key is always consumed, and the decision goes to the page.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("(window.appBack && window.appBack()) ? '1' : '0'", shadowOf(a.web).getLastEvaluatedJavascript());
        // The callback gets the JSON-encoded string, quotes included; "1" means the page handled
        // it and the activity stays.
        shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        assertFalse(a.isFinishing());
        shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertTrue(a.isFinishing());
    }

    @Test public void webLinksOpenOutsideAndAssetPagesLoadInPlace() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        WebViewClient client = shadowOf(a.web).getWebViewClient();
        // Clears earlier intents, so only those started by these calls are read.
        shadowOf(a).clearNextStartedActivities();
        assertTrue(client.shouldOverrideUrlLoading(a.web, "https://example.org/x"));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/x", view.getDataString());
        // Plain http links also open outside.
        assertTrue(client.shouldOverrideUrlLoading(a.web, "http://example.org/"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());

        // Asset pages return false and load in the WebView itself.
        assertFalse(client.shouldOverrideUrlLoading(a.web, "file:///android_asset/index.html"));
        // A mailto link is consumed but starts no activity.
        assertTrue(client.shouldOverrideUrlLoading(a.web, "mailto:a@example.org"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
