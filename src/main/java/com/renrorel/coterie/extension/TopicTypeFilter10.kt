/*
 * Predicate true only for Topic instances; null and other values yield false.
 */
package com.renrorel.coterie.extension

import com.renrorel.coterie.model.Topic

val TopicTypeFilter10: (Any?) -> Boolean = { it is Topic }
