/*
 * Predicate true only for Public instances; null and other values yield false.
 */
package com.renrorel.coterie.extension

import com.renrorel.coterie.ui.home.coterie.live.data.Public

val PublicFilter: (Any?) -> Boolean = { it is Public }
