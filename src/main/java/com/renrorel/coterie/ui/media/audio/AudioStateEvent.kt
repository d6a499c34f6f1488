package com.renrorel.coterie.ui.media.audio

/**
 * Posted on the EventBus by AudioController2; progress is the play position in milliseconds,
 * audioId names the audio it is about.
 */
data class AudioStateEvent(val state: AudioState, val progress: Double = 0.0, val audioId: String? = null)
