/*
 * Predicate object that is true only when the value is a ListGuideItem; null and other types give
 * false.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import com.renrorel.coterie.model.ListGuideItem

object CoterieItemFilter2 : (Any?) -> Boolean {
  override fun invoke(obj: Any?): Boolean {
    return isCoterieItem(obj)
  }

  fun isCoterieItem(obj: Any?): Boolean {
    return obj is ListGuideItem
  }
}
