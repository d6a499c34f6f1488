/*
 * Predicate true only for ChildSpace instances; null and other values yield false.
 */
package com.renrorel.coterie.extension

import com.renrorel.coterie.model.vo.ChildSpace

val ChildSpaceFilter: (Any?) -> Boolean = { it is ChildSpace }
