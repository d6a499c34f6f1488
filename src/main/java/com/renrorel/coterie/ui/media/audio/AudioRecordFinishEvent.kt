package com.renrorel.coterie.ui.media.audio

import com.renrorel.coterie.model.AttachmentAudio

/** Posted when a recording is saved: the new audio file, for the editor to insert. */
data class AudioRecordFinishEvent(val audio: AttachmentAudio)
