/*
 * Delegated String property that, after every assignment, looks up the cached coterie for the new
 * value and sets the activity's coterie to its space, or to null when the lookup returns null.
 */
package com.renrorel.coterie.ui.home.coterie.detail

import com.renrorel.coterie.CoterieStore as CoterieCache
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class SpaceObserver(
    private val coteieId: String,
    initial: String,
    private val activity: CommentDetailActivity,
) : ObservableProperty<String>(initial) {
    override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
        activity.coterie = CoterieCache.getCoterie(newValue)?.space
    }
}
