package com.renrorel.coterie.ui.media.audio

/** Posted when the editor gains or loses a media block, so its buttons can be enabled again. */
class MediaViewAttachEvent
