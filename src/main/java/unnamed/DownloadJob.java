/*
 * Mutable record of one audio download, shared between the thread fetching it and code polling its
 * progress through volatile fields.
 */
package unnamed;

public final class DownloadJob {
    public String audioId;
    public String url;
    public String sha256;
    public long expectedSize;
    public volatile long downloadedBytes;
    public volatile byte state; // 3 ready, 4 failed
    public volatile String errorMessage;
    public volatile boolean cancelled;
    public java.util.concurrent.Future<?> task;
}
