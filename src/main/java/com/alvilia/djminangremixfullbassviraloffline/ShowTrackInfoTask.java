/*
 * Fills the player's track info from the item alone and opens dialog 2, after removing dialog 3
 * and dismissing progress.
 */
package com.alvilia.djminangremixfullbassviraloffline;

final class ShowTrackInfoTask implements Runnable {
    final Audioplayer_1614844374_635147ced4 player;
    final AudioItem item;

    ShowTrackInfoTask(Audioplayer_1614844374_635147ced4 player,
            AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.clearTrackInfo();
        player.dismissProgress();
        player.infoTitle = item.title;
        // Only the title and location come from the item; the other fields are set to empty
        // strings rather than left as they were.
        player.infoCreator = "";
        player.infoDate = "";
        player.infoDescription = "";
        player.infoComment = "";
        player.infoLocation = item.location;
        player.updateTrackInfoViews();
        player.trackInfoShown = true;
        player.showDialog(2);
    }
}
