/*
 * Runnable with two jobs: it runs a command in the activity's WebView, or it downloads one audio
 * file into an AudioCache. The page commands pass the string through JSONObject.quote, which
 * escapes it into a JavaScript string literal. Each one calls its global only if the page has
 * defined it. The download resumes from an existing part file and follows redirects by hand,
 * checking each hop. It then verifies the file and publishes it by renaming it. The only results
 * are state and errorMessage on the DownloadJob.
 */
package unnamed;

import com.dalratra.masmou3.MainActivity;

public final class WorkerTask implements java.lang.Runnable {
    public static final byte CMD_JS = 0;
    public static final byte TOAST = 1;
    public static final byte BACKUP = 2;
    public final byte kind;
    public final Object target;
    public final Object payload;

    /**
     * Kind 3 sends run to the default branch; any kind other than 0, 1 or 2 would also land there
     * and fail its casts.
     */
    public WorkerTask(AudioCache cache, DownloadJob job) {
        this.kind = 3; // download
        this.payload = cache;
        this.target = job;
    }

    public WorkerTask(MainActivity activity, String s, byte kind) {
        this.kind = kind;
        this.target = activity;
        this.payload = s;
    }

    @Override
    public final void run() {
        switch (kind) {
            case CMD_JS -> ((MainActivity) target).web.evaluateJavascript("window.__dalratra&&__dalratra.cmd(" + org.json.JSONObject.quote((String) payload) + ")", null);
            case TOAST -> {
                var activity = (MainActivity) target;
                // Only this branch checks for a missing WebView; the CMD_JS and BACKUP branches
                // assume web is already set.
                if (activity.web != null)
                    activity.web.evaluateJavascript("window.__dalratraMsg&&__dalratraMsg(" + org.json.JSONObject.quote((String) payload) + ")", null);
            }
            case BACKUP -> ((MainActivity) target).web.evaluateJavascript("window.__dalratraBackup&&__dalratraBackup(" + org.json.JSONObject.quote((String) payload) + ")", null);
            default -> {
                var cache = (AudioCache) payload;
                var job = (DownloadJob) target;
                java.net.HttpURLConnection conn = null;
                try {
                    var part = cache.partFile(job.audioId);
                    // Bytes already in the part file set the resume point, e.g. 1,000,000 bytes
                    // sends "Range: bytes=1000000-".
                    var offset = part.length();
                    var currentUrl = new java.net.URL(job.url);
                    var redirects = 0;
                    while (true) {
                        // Redirects are followed by hand so each hop passes this check before any
                        // connection is opened to it.
                        if (!AudioCache.isTrustedUrl(currentUrl.toExternalForm())) throw new java.io.IOException("untrusted redirect url");
                        conn = (java.net.HttpURLConnection) currentUrl.openConnection();
                        conn.setConnectTimeout(20000);
                        conn.setReadTimeout(30000);
                        conn.setInstanceFollowRedirects(false);
                        conn.setRequestProperty("User-Agent", "LogosApp");
                        if (offset > 0) conn.setRequestProperty("Range", "bytes=" + offset + "-");
                        var code = conn.getResponseCode();
                        if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                            var location = conn.getHeaderField("Location");
                            // The check runs before the count goes up, so five redirects are
                            // followed and a sixth 3xx response fails the job.
                            if (location == null || redirects >= 5) throw new java.io.IOException("invalid redirect chain");
                            var nextUrl = new java.net.URL(currentUrl, location);
                            // Blocks a step down from https to http even when the http target is
                            // local and isTrustedUrl would accept it.
                            if ("https".equalsIgnoreCase(currentUrl.getProtocol()) && !"https".equalsIgnoreCase(nextUrl.getProtocol()))
                                throw new java.io.IOException("insecure redirect");
                            conn.disconnect();
                            currentUrl = nextUrl;
                            redirects++;
                            continue;
                        }
                        // A 416 to a resumed request means the part file already reaches the end
                        // of the file, so the request is sent again without a range and the whole
                        // file replaces the part.
                        if (code == 416 && offset > 0) { conn.disconnect(); offset = 0; continue; }
                        var resume = code == 206;
                        // A 200 means the server sent the whole file instead of the requested
                        // range, so the offset resets and the stream below truncates the part file
                        // rather than appending to it.
                        if (code == 200) offset = 0;
                        else if (code != 206) throw new java.io.IOException("HTTP " + code);
                        if (code == 416) throw new java.io.IOException("HTTP 416");
                        job.downloadedBytes = offset;
                        var input = conn.getInputStream();
                        // Appends only on 206, so resumed bytes follow the existing ones, e.g.
                        // 1,000,000 old bytes plus 2,000,000 new ones make 3,000,000.
                        var output = new java.io.FileOutputStream(part, resume);
                        var buf = new byte[16384];
                        try {
                            int len;
                            // Cancellation is checked before each 16 KiB read, so a cancelled job
                            // stops within one chunk and keeps its part file for a later resume.
                            while (!job.cancelled && (len = input.read(buf)) > 0) {
                                output.write(buf, 0, len);
                                job.downloadedBytes += len;
                            }
                        } finally {
                            output.close();
                            input.close();
                        }
                        if (!job.cancelled) {
                            // An expectedSize of 0 or less skips the size check.
                            if (job.expectedSize > 0 && part.length() != job.expectedSize)
                                throw new java.io.IOException("size mismatch " + part.length() + "/" + job.expectedSize);
                            // On a hash mismatch the part file is deleted so the next attempt
                            // starts from zero instead of resuming corrupt bytes.
                            if (job.sha256 != null && job.sha256.length() > 0 && !AudioCache.sha256(part).equalsIgnoreCase(job.sha256)) {
                                //noinspection ResultOfMethodCallIgnored
                                part.delete();
                                throw new java.io.IOException("sha256 mismatch");
                            }
                            // Renaming publishes the file only after every check passes, so status
                            // never sees a partial .mp3.
                            if (!part.renameTo(cache.audioFile(job.audioId))) throw new java.io.IOException("rename failed");
                            job.state = 3;
                        }
                        break;
                    }
                } catch (Exception e) {
                    // A cancelled job keeps its state and message, so failures caused by
                    // cancelling are not reported as errors.
                    if (!job.cancelled) {
                        job.errorMessage = String.valueOf(e.getMessage());
                        job.state = 4;
                    }
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        }
    }
}
