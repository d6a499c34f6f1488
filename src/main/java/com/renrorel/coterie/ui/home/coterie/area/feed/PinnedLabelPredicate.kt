/*
 * Label predicate that is true exactly when the label is pinned, usable as a filter.
 */
package com.renrorel.coterie.ui.home.coterie.area.feed

import com.renrorel.coterie.model.Label

object PinnedLabelPredicate : Function1<Label, Boolean> {
    override fun invoke(it: Label): Boolean {
        return it.pinned
    }
}
