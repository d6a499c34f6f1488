/*
 * Pairs a topic with an identifier string, both required.
 */
package com.renrorel.coterie.ui.home.coterie

import com.renrorel.coterie.model.Topic

class TopicEvent(val identifier: String, val topic: Topic)
