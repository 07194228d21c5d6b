package com.prilezo.arabic.audio;

/**
 * How the audio screen plays its tracks. This app streams them with the platform MediaPlayer.
 */
public enum PlayerType {
    STREAM
}
