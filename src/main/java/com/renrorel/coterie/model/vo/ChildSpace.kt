package com.renrorel.coterie.model.vo

import com.renrorel.coterie.model.Partition

/** The areas row of a space home: the first areas and their total count. */
class ChildSpace(val partitionsCount: Int, val partitions: List<Partition>) {
    val size: Int get() = partitions.size
}

/** One cell of the areas row; [seeAll] makes it the "see all" cell. */
class ChildSpaceItem(val partition: Partition?, val isEmpty: Boolean = false) {
    var seeAll: Boolean = false
}
