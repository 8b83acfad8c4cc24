package com.alvilia.djminangremixfullbassviraloffline;

/** Receives a track's ArchiveFileInfo, or null when it has no tags. */
interface ArchiveFileInfoListener {
    /**
     * Also called with null, so check the argument before reading its fields.
     */
    void onArchiveFileInfo(ArchiveFileInfo archiveFileInfo);
}
