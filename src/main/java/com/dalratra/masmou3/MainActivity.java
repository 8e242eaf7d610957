/*
 * Hosts the whole app as one WebView page loaded from bundled assets and gives it native helpers
 * through the NativeDL bridge. The page calls Bridge methods for offline audio downloads, backups
 * and media-notification updates. Those methods run off the UI thread, so anything that touches
 * views or starts activities is posted back with runOnUiThread. Results reach the page either as
 * return values or through the static js() entry, which PlayerService also uses. Picker backups
 * take two steps: saveBackup or openBackup launch the picker, and onActivityResult finishes the
 * work when the user returns.
 */
package com.dalratra.masmou3;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AudioCache;
import unnamed.DownloadJob;
import unnamed.ExitCallback;
import unnamed.ExternalLinkClient;
import unnamed.PermissionHelper;
import unnamed.PlayerNotifications;
import unnamed.WorkerTask;

public class MainActivity extends Activity {

    // =====================================================================
    // Small static holder only for the media-notification service (singleton).
    // =====================================================================
    private static MainActivity inst;

    public WebView web;
    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell a save result
     * from an open result, so they only need to differ.
     */
    private static final int REQ_SAVE = 4711, REQ_OPEN = 4712;
    /**
     * JSON held until the save picker returns. It is cleared after every save result and on any
     * cancelled result, and a second saveBackup before the first returns replaces it.
     */
    String pendingBackup;
    /**
     * Its object is also the lock shared by del, start and pause, so job bookkeeping and file
     * deletion don't interleave.
     */
    AudioCache audioCache;

    /** Hands a command to the web page on the UI thread. */
    public static void js(final String script){
        // Reads the static once into a local so the null check and the use see the same activity.
        // It can be called from any thread, does nothing before a page exists, and runs the script
        // through WorkerTask on the UI thread.
        final MainActivity a = inst;
        if (a == null || a.web == null) return;
        a.runOnUiThread(new WorkerTask(a, script, WorkerTask.CMD_JS));
    }

    final void svc(String title, String artist, boolean playing) {
        // The static fields are written before the service starts because its onStartCommand
        // builds the notification from them.
        PlayerService.title = title;
        PlayerService.sub = artist;
        PlayerService.playing = playing;
        Intent i = new Intent(this, PlayerService.class);
        // API 26 and later go through PlayerNotifications, and older versions use a plain
        // startService.
        if (Build.VERSION.SDK_INT >= 26) { PlayerNotifications.startForegroundService(this, i); }
        else startService(i);
    }

    /**
     * Goes through WorkerTask with mode TOAST on the UI thread, so bridge threads can show a
     * message.
     */
    final void toast(final String msg) { runOnUiThread(new WorkerTask(this, msg, WorkerTask.TOAST)); }

    @Override public void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled picker, or one that returns no URI, ends here; dropping the pending JSON
        // keeps stale data from being written later.
        if (res != RESULT_OK || data == null || data.getData() == null) { pendingBackup = null; return; }
        Uri uri = data.getData();
        if (req == REQ_SAVE) {
            // Any failure, including a null stream, shows the failure toast instead of the success
            // toast.
            try (OutputStream o = getContentResolver().openOutputStream(uri)) { o.write(pendingBackup.getBytes("UTF-8")); o.close(); toast("تم حفظ النسخة الاحتياطية في المكان الذي اخترته"); }
            catch (Exception e) { toast("تعذر حفظ الملف"); }
            pendingBackup = null;
        } else if (req == REQ_OPEN) {
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                // The whole document is read in 8 KB chunks before decoding, so multi-byte UTF-8
                // characters split across chunk edges still decode correctly.
                ByteArrayOutputStream bos = new ByteArrayOutputStream(); byte[] buf = new byte[8192]; int n;
                while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
                in.close();
                final String json = bos.toString("UTF-8");
                // openBackup has already returned true, so the text is handed with mode BACKUP to
                // WorkerTask on the UI thread, the only route back toward the page.
                runOnUiThread(new WorkerTask(this, json, WorkerTask.BACKUP));
            } catch (Exception e) { toast("تعذر قراءة الملف"); }
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // PlayerService can reach the page through js() only while this is set.
        inst = this;

        // Ask for the notifications permission once (Android 13+).
        if (Build.VERSION.SDK_INT >= 33 && !getSharedPreferences("dalratra", MODE_PRIVATE).getBoolean("askedNotif", false)) {
            // The flag is stored before the request, so the user is asked at most once, even after
            // a denial.
            getSharedPreferences("dalratra", MODE_PRIVATE).edit().putBoolean("askedNotif", true).apply();
            PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS});
        }

        // Downloaded audio lives in an audio folder under the app-private files directory.
        audioCache = new AudioCache(new File(getFilesDir(), "audio"));

        web = new WebView(this);
        web.setBackgroundColor(0xFFF7F3EC);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);            // load the bundled index.html from assets
        s.setAllowContentAccess(false);        // web pages never get content:// access
        // Lets the page start audio without a tap, for example when a notification button forwards
        // "toggle" through js().
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setTextZoom(100);

        web.setWebViewClient(new ExternalLinkClient(this));
        // Page scripts see this as window.NativeDL. Its methods run on a WebView background
        // thread, not the UI thread.
        web.addJavascriptInterface(new Bridge(), "NativeDL");

        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
    }

    // The back key is handed to the web app first; the callback acts on its answer.
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The script yields '1' when window.appBack exists and returns truthy, and '0'
            // otherwise; ExitCallback receives that string asynchronously.
            web.evaluateJavascript("(window.appBack && window.appBack()) ? '1' : '0'", new ExitCallback(this));
            // The key is always consumed, so default back handling never runs while the page's
            // answer is pending.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** The Java↔JavaScript bridge ("NativeDL") plus the music-notification helper. */
    public class Bridge {

        /** Cancels any download of the item and deletes its files. */
        @JavascriptInterface public void del(String audioId) {
            // Serialise with downloads so the worker never recreates a file we just deleted.
            synchronized (audioCache) {
                // An existing job is marked cancelled and its task is waited on for up to five
                // seconds. Timeouts, interruptions and task errors are swallowed, so deletion
                // always goes ahead.
                DownloadJob job = audioCache.jobs.get(audioId);
                if (job != null) {
                    job.cancelled = true;
                    job.state = 0;
                    Future<?> t = job.task;
                    if (t != null) {
                        try { t.get(5, TimeUnit.SECONDS); } catch (Exception ignored) {}
                    }
                }
                // This also runs when no job exists, so an unknown id just removes any leftover
                // .part and finished files.
                audioCache.jobs.remove(audioId);
                audioCache.partFile(audioId).delete();
                audioCache.audioFile(audioId).delete();
            }
        }

        // Save the library to the app's external files folder and return the path.
        @JavascriptInterface public String exportData(String json) {
            try {
                // Always overwrites the same fixed file name. Any failure returns "" instead of a
                // path.
                File dir = getExternalFilesDir(null);
                File f = new File(dir, "dalratra-backup.json");
                try (FileOutputStream o = new FileOutputStream(f)) { o.write(json.getBytes("UTF-8")); }
                return f.getAbsolutePath();
            } catch (Exception e) { return ""; }
        }

        // Read a previously exported backup back; returns "" when there isn't one.
        @JavascriptInterface public String importData() {
            try {
                File f = new File(getExternalFilesDir(null), "dalratra-backup.json");
                // A missing backup and a read error both yield "", so the caller can't tell them
                // apart.
                if (!f.isFile()) return "";
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                try (FileInputStream in = new FileInputStream(f)) {
                    byte[] b = new byte[8192]; int n;
                    while ((n = in.read(b)) > 0) bo.write(b, 0, n);
                }
                return bo.toString("UTF-8");
            } catch (Exception e) { return ""; }
        }

        @JavascriptInterface public void media(String title, String artist, boolean playing) {
            // Posted to the UI thread because svc starts a service; any exception there is
            // swallowed.
            runOnUiThread(() -> { try { svc(title, artist, playing); } catch (Exception ignored) {} });
        }
        @JavascriptInterface public void mediaStop() {
            // Stops PlayerService; its onDestroy deactivates and releases the media session.
            runOnUiThread(() -> stopService(new Intent(MainActivity.this, PlayerService.class).setAction(PlayerService.A_STOP)));
        }

        // ─── External backup via the system document picker (no files-access permission) ───
        /** Save the library JSON to a file the user chooses. */
        @JavascriptInterface public boolean saveBackup(String json) {
            // Stored before the picker opens because the write happens later in onActivityResult.
            // The true return only means the picker was requested, not that anything was saved.
            pendingBackup = json;
            runOnUiThread(() -> {
                Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("application/json");
                i.putExtra(Intent.EXTRA_TITLE, "dalratra-backup.json");
                try { startActivityForResult(i, REQ_SAVE); } catch (Exception e) { toast("تعذر فتح شاشة الحفظ"); }
            });
            return true;
        }

        /** Open a backup file the user picks; the result arrives in onActivityResult. */
        @JavascriptInterface public boolean openBackup() {
            runOnUiThread(() -> {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                // Any type is accepted, so the picked content isn't checked to be JSON here.
                i.setType("*/*");
                try { startActivityForResult(i, REQ_OPEN); } catch (Exception e) { toast("تعذر فتح شاشة الاختيار"); }
            });
            return true;
        }

        // ─── Offline audio cache ───
        @JavascriptInterface public void start(String audioId, String url, double expectedSize, String sha256) {
            AudioCache cache = audioCache;
            // JavaScript numbers arrive as double, and the cast truncates, e.g. 1048576.9 becomes
            // 1048576.
            long size = (long) expectedSize;
            synchronized (cache) {
                // Nothing happens if the finished file exists or this id's job is in state 1, so
                // repeated calls don't launch duplicate workers. A job in any other state is
                // replaced.
                if (!cache.audioFile(audioId).isFile()) {
                    DownloadJob running = cache.jobs.get(audioId);
                    if (running == null || running.state != 1) {
                        DownloadJob job = new DownloadJob();
                        job.state = 0;
                        job.errorMessage = "";
                        job.audioId = audioId;
                        job.url = url;
                        job.expectedSize = size;
                        job.sha256 = sha256;
                        // A rejected URL is recorded as a state-4 job with an error text and never
                        // submitted, so state() can report the refusal.
                        if (!AudioCache.isTrustedUrl(url)) {
                            job.state = 4;
                            job.errorMessage = "untrusted url";
                            cache.jobs.put(audioId, job);
                        } else {
                            // continue after whatever is already in the .part file
                            job.downloadedBytes = cache.partFile(audioId).length();
                            // The job is marked state 1 and put in the map under the lock before
                            // it is submitted, so a concurrent start sees it as running.
                            job.state = 1;
                            cache.jobs.put(audioId, job);
                            // The Future is kept so del can wait for the worker.
                            job.task = cache.executor.submit(new WorkerTask(cache, job));
                        }
                    }
                }
            }
        }
        @JavascriptInterface public void pause(String audioId) {
            synchronized (audioCache) {
                DownloadJob job = audioCache.jobs.get(audioId);
                // Only a state-1 job is paused, and unlike del nothing waits for its task. State 2
                // lets a later start replace the job.
                if (job != null && job.state == 1) {
                    // the .part file stays on disk; start() continues from its length
                    job.cancelled = true;
                    job.state = 2;
                }
            }
        }
        // Returns a JSON object mapping each id to the four values of AudioCache.status().
        @JavascriptInterface public String state(String idsJson) {
            try {
                // Malformed input, or an unexpected type from status(), turns the whole answer
                // into "{}". For example ["a","b"] gives {"a":[...],"b":[...]} only when both ids
                // succeed.
                JSONArray ids = new JSONArray(idsJson);
                JSONObject out = new JSONObject();
                for (int i = 0; i < ids.length(); i++) {
                    String id = ids.getString(i);
                    Object[] s = audioCache.status(id);
                    JSONArray arr = new JSONArray();
                    arr.put((int) s[0]); arr.put((long) s[1]); arr.put((long) s[2]); arr.put(String.valueOf(s[3]));
                    out.put(id, arr);
                }
                return out.toString();
            } catch (Exception e) { return "{}"; }
        }
        // path(audioId): local file:// URL when the whole file is cached, or empty string otherwise.
        @JavascriptInterface public String path(String audioId) {
            // Only the finished file counts, never the .part file, so a partly downloaded item
            // yields "".
            return audioCache.audioFile(audioId).isFile()
                    ? ("file://" + audioCache.audioFile(audioId).getAbsolutePath())
                    : "";
        }
    }
}
