package com.renrorel.coterie.ui.service

import com.renrorel.coterie.model.Topic

/** Posted by UploadService while a topic of space [identifier] uploads; [topic] is the published one. */
class UploadEvent(
    val identifier: String,
    val coterieId: Long,
    val state: UpLoad,
    var progress: Int = 0,
    val topic: Topic? = null,
    val message: String? = null
) {
    val status: UpLoad get() = state
}
