/*
 * Holds a length and a maximum as read-only integers, unchecked.
 */
package com.renrorel.coterie.widget.card

class LengthLimit(length: Int, max: Int) {
  val length = length
  val max = max
}
