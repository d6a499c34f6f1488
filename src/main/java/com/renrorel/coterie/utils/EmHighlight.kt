/*
 * Holds one <em> match: the keyword between the tags and its start and end offsets, both -1 when
 * built from a key alone.
 */
package com.renrorel.coterie.utils

class EmHighlight(key: String = "") {
    var key = key
        private set
    var startIndex = -1
        private set
    var endIndex = -1
        private set

    constructor(startIndex: Int, endIndex: Int, key: String) : this(key) {
        this.startIndex = startIndex
        this.endIndex = endIndex
        this.key = key
    }
}
