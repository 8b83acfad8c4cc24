/*
 * Forwards an audio item lookup result to the player along with the item it was requested for. On
 * error it stores the message in player.lastError only for codes -3 and -1, and ignores all other
 * codes.
 */
package com.alvilia.djminangremixfullbassviraloffline;

final class AudioItemCallback implements AudioItemResolver.Callback {
    final Audioplayer_1614844374_635147ced4 player;
    final AudioItem item;

    AudioItemCallback(Audioplayer_1614844374_635147ced4 player,
            AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(AudioItemResult result) {
        player.handleAudioItemResult(item, result);
    }

    @Override
    public final void onError(String error, int errorCode) {
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        player.lastError = error;
    }

}
