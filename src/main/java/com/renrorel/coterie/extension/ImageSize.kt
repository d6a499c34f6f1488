/*
 * Immutable width and height pair, as returned by one().
 */
package com.renrorel.coterie.extension

class ImageSize(val width: Int, val height: Int)
