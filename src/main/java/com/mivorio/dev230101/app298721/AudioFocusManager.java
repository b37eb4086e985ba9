package com.mivorio.dev230101.app298721;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for an AudioService, and pauses it when focus is lost.
 */
class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusManager(AudioService service) {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean request(AudioFocusRequest focusRequest) {
        return audioManager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    boolean request(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandon(AudioFocusRequest focusRequest) {
        return audioManager.abandonAudioFocusRequest(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    boolean abandon() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.focusState = AudioService.FocusState.FOCUSED;
        } else if (focusChange < 0) {
            // Every loss pauses playback; only one for good takes the focus away, so a loss for a
            // while still leaves focus to abandon on STOP.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                service.focusState = AudioService.FocusState.UNFOCUSED;
            }
            service.pause(true);
        }
    }
}
