/*
 * Predicate that accepts a Topic only when its remarks are not empty.
 */
package com.renrorel.coterie.extension

import com.renrorel.coterie.model.Topic

internal val TopicRemarksFilter6: (Topic) -> Boolean = { topic -> topic.remarks.isNotEmpty() }
