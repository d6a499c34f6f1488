package com.renrorel.coterie.ui.home.coterie

import com.renrorel.coterie.model.Topic

/**
 * Setters are private, so outside code can only read these; all start as null.
 */
class TopicHolder {
    var identifier: String? = null
        private set
    var topic: Topic? = null
        private set
    var text: String? = null
        private set
}
