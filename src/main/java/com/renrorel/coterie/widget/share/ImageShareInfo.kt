/*
 * Pairs a path with a count as two read-only properties.
 */
package com.renrorel.coterie.widget.share

class ImageShareInfo(val path: String, val count: Int)
