/*
 * Manages a directory of downloaded audio: each validated id maps to a finished ".mp3" file or an
 * in-progress ".part" file, and jobs tracks live downloads by id. WorkerTask downloads into the
 * part file, checks its size and hash using sha256, and renames it to the audio file. status
 * reports progress in a fixed order: a finished file first, then a live job, then any leftover
 * part file. isTrustedUrl is checked on every hop, redirects included.
 */
package unnamed;

public final class AudioCache {
    public final java.io.File dir;
    /**
     * Keyed by audio id; status reads the job's volatile fields from here while a worker thread
     * updates them.
     */
    public final java.util.concurrent.ConcurrentHashMap<String, DownloadJob> jobs = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * A fixed pool of two threads, so at most two tasks submitted here run at once and the rest
     * wait in the queue.
     */
    public final java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newFixedThreadPool(2);

    public AudioCache(java.io.File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    /**
     * Streams the file through SHA-256 in 16 KiB chunks, so memory use stays fixed whatever the
     * file size, and returns 64 lowercase hex characters.
     */
    public static String sha256(java.io.File file) throws java.io.IOException, java.security.NoSuchAlgorithmException {
        java.security.MessageDigest messageDigest = java.security.MessageDigest.getInstance("SHA-256");
        java.io.FileInputStream fileInputStream = new java.io.FileInputStream(file);
        byte[] buf = new byte[16384];
        try {
            while (true) {
                int read = fileInputStream.read(buf);
                if (read <= 0) {
                    break;
                }
                messageDigest.update(buf, 0, read);
            }
        } finally {
            fileInputStream.close();
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : messageDigest.digest()) {
            // "%02x" pads each byte to two digits, so byte 0x0a becomes "0a" rather than "a" and
            // the string length stays fixed.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    // Only https, or plain http to the local host, without user info
    public static boolean isTrustedUrl(String url) {
        if (url == null) {
            return false;
        }
        try {
            java.net.URI uri = new java.net.URI(url);
            String host = uri.getHost();
            // A URI that does not parse, or that has no host (a relative or opaque URI), lands on
            // the final false.
            if (host != null && uri.getUserInfo() == null) {
                if ("https".equalsIgnoreCase(uri.getScheme())) {
                    return true;
                }
                if ("http".equalsIgnoreCase(uri.getScheme())) {
                    return "localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host) || "[::1]".equals(host);
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public final java.io.File audioFile(String audioId) {
        // The pattern allows no slash or dot, so the file always sits directly in dir; null, empty
        // or over-100-character ids throw.
        if (audioId == null || !audioId.matches("[A-Za-z0-9:_-]{1,100}")) {
            throw new IllegalArgumentException("invalid audio id");
        }
        return new java.io.File(this.dir, audioId + ".mp3");
    }

    public final java.io.File partFile(String audioId) {
        if (audioId == null || !audioId.matches("[A-Za-z0-9:_-]{1,100}")) {
            throw new IllegalArgumentException("invalid audio id");
        }
        return new java.io.File(this.dir, audioId + ".part");
    }

    /**
     * Returns {state, downloaded bytes, expected bytes, message}; it throws on an invalid id
     * because audioFile validates first.
     */
    public final Object[] status(String audioId) {
        if (audioFile(audioId).isFile()) {
            long length = audioFile(audioId).length();
            // A finished file counts as state 3 with both byte counts equal to its length, e.g. a
            // 4,200,000-byte file gives {3, 4200000, 4200000, ""}.
            return new Object[]{3, length, length, ""};
        }
        DownloadJob downloadJob = this.jobs.get(audioId);
        if (downloadJob == null) {
            long partLength = partFile(audioId).length();
            // With no live job, a 500-byte part file gives {2, 500, 0, ""} and a missing one gives
            // {0, 0, 0, ""}; the expected size is unknown here.
            return new Object[]{partLength > 0 ? 2 : 0, partLength, 0L, ""};
        }
        return new Object[]{Integer.valueOf(downloadJob.state), downloadJob.downloadedBytes, downloadJob.expectedSize, downloadJob.errorMessage};
    }
}
