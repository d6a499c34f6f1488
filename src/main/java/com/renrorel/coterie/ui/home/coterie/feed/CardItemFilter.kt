/*
 * Returns true only for PlaceholderHolder instances; null and anything else yield false.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import com.renrorel.coterie.widget.card.PlaceholderHolder

object CardItemFilter : (Any?) -> Boolean {
    override fun invoke(p1: Any?): Boolean {
        return p1 is PlaceholderHolder
    }

}
