package com.renrorel.coterie.ui.media.audio

/** Posted when the playback speed of an audio changes. */
data class AudioSpeedEvent(val audioId: String, val speed: Float)
