/*
 * Predicate true only for AttachmentAudio instances; null and other values yield false.
 */
package com.renrorel.coterie.extension

import com.renrorel.coterie.model.AttachmentAudio

val AttachmentAudioFilter1: (Any?) -> Boolean = { it is AttachmentAudio }
