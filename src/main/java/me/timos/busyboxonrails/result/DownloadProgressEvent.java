/*
 * Immutable value posted on the bus during a download; ActivityMain turns it into a status line of
 * the form text downloaded/total.
 */
package me.timos.busyboxonrails.result;

/**
 * Posted while a file downloads: the string id that names the file, and the bytes so far of total.
 */
public class DownloadProgressEvent {

    /**
     * String resource id, which the receiver resolves with getString.
     */
    private final int progressText;
    private final long downloaded;
    private final long total;

    public DownloadProgressEvent(int progressText, long downloaded, long total) {
        this.progressText = progressText;
        this.downloaded = downloaded;
        this.total = total;
    }

    public int getProgressText() {
        return progressText;
    }

    public long getDownloaded() {
        return downloaded;
    }

    public long getTotal() {
        return total;
    }
}
