package com.alvilia.djminangremixfullbassviraloffline;

/**
 * A keeper of cached audio files, whose items' status changes can be listened to.
 */
public interface CacheController {
    /**
     * Called with the item's key and the status the item has just taken.
     */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus newStatus);
    }
}
