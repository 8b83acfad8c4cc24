/*
 * Receives archive metadata for an item and shows it in the player's track info dialog. The title
 * and location come from the item; the creator, date and description come from the metadata, or
 * are empty strings when it is null.
 */
package com.alvilia.djminangremixfullbassviraloffline;

final class TrackInfoCallback implements ArchiveFileInfoListener {
    final Audioplayer_1614844374_635147ced4 player;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1614844374_635147ced4 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onArchiveFileInfo(ArchiveFileInfo archiveFileInfo) {
        player.removeDialog(3);
        player.clearTrackInfo();
        player.infoTitle = item.title;
        if (archiveFileInfo != null) {
            player.infoCreator = archiveFileInfo.creator;
            player.infoDate = archiveFileInfo.date;
            player.infoDescription = archiveFileInfo.description;
        } else {
            player.infoCreator = "";
            player.infoDate = "";
            player.infoDescription = "";
        }
        player.infoComment = "";
        player.infoLocation = item.location;
        player.updateTrackInfoViews();
        player.trackInfoShown = true;
        // Progress is dismissed only after the views are updated, just before dialog 2 opens,
        // which is a later point than in ShowTrackInfoTask.
        player.dismissProgress();
        player.showDialog(2);
    }
}
