package com.mivorio.dev230101.app298721;

import android.media.MediaPlayer;

/**
 * Controls the prepared player of the sound that AudioService plays.
 */
class PlaybackController {
    enum PlaybackAction {
        SEEK_TO
    }

    private final MediaPlayer player;

    PlaybackController(MediaPlayer player) {
        this.player = player;
    }

    /**
     * Seeking needs a known duration, which a live stream lacks.
     */
    boolean supports(PlaybackAction action) {
        return action == PlaybackAction.SEEK_TO && player.getDuration() > 0;
    }

    void seekTo(int milliseconds) {
        player.seekTo(milliseconds);
    }
}
