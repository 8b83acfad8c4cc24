package com.alvilia.djminangremixfullbassviraloffline;

/**
 * One cached audio file: where it is, its size, the download's progress and status, and whether
 * the file is there to play.
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public int size;
    public int progress;
    public CacheStatus status = CacheStatus.READY;
    public boolean available;

    /** An item that stands for none. */
    static CacheItem empty() {
        // Each call gives a new object, so changing one empty item never changes another.
        return new CacheItem();
    }
}
