package com.alvilia.djminangremixfullbassviraloffline;

import android.media.MediaMetadataRetriever;

/**
 * A track's artist, album and year, read from its tags.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The tags of the retriever's file, or null where it has none of them. */
    static TrackInfo read(MediaMetadataRetriever tags) {
        String artist = tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Any one tag is enough to make an info, and the others stay null. With no tags at all,
        // the caller gets null rather than an empty info.
        return artist == null && album == null && year == null ? null : new TrackInfo(artist, album, year);
    }
}
