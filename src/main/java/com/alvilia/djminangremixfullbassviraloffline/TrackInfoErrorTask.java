/*
 * Removes the player's dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.alvilia.djminangremixfullbassviraloffline;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audioplayer_1614844374_635147ced4 player;

    TrackInfoErrorTask(Audioplayer_1614844374_635147ced4 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        // A Toast needs a thread with a Looper, so run this task on the UI thread.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
