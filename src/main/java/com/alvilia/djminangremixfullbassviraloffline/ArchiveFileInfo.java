package com.alvilia.djminangremixfullbassviraloffline;

import android.media.MediaMetadataRetriever;

/**
 * A track's creator, date and description, read from its tags: the artist, the date and the album.
 */
public class ArchiveFileInfo {
    public final String creator;
    public final String date;
    public final String description;

    ArchiveFileInfo(String creator, String date, String description) {
        this.creator = creator;
        this.date = date;
        this.description = description;
    }

    /** The tags of the retriever's file, or null where it has none of them. */
    static ArchiveFileInfo read(MediaMetadataRetriever tags) {
        String creator = tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String date = tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        String description = tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        // Gives null only when all three tags are missing. If any one tag is present, an object is
        // made, and its other fields may still be null.
        return creator == null && date == null && description == null ? null : new ArchiveFileInfo(creator, date, description);
    }
}
