package com.renrorel.coterie.ui.media.audio

/** The states of the app's audio player, as posted in AudioStateEvent. */
enum class AudioState {
    NORMAL,
    PLAY,
    PLAYING,
    PAUSE,
    CLEAR
}
