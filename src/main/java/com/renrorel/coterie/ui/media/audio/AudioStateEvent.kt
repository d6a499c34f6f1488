package com.renrorel.coterie.ui.media.audio

/**
 * Posted on the EventBus by AudioController2; progress is the play position in milliseconds.
 */
data class AudioStateEvent(val state: AudioState, val progress: Double = 0.0)
