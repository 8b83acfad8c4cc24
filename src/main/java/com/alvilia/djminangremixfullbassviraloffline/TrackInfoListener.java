package com.alvilia.djminangremixfullbassviraloffline;

/** Receives a track's TrackInfo, or null when it has no tags. */
interface TrackInfoListener {
    /**
     * trackInfo may be null, and each field of a non-null one may be null too.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
