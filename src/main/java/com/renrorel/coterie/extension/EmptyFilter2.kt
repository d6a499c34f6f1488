/*
 * Predicate true only for Empty instances; null and other values yield false.
 */
package com.renrorel.coterie.extension

import com.renrorel.coterie.model.Empty

val EmptyFilter2: (Any?) -> Boolean = { it is Empty }
