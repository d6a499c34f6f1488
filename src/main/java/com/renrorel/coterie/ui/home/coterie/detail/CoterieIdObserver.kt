/*
 * Property delegate that keeps the activity's coterie in step with its id, via a CoterieStore
 * lookup.
 */
package com.renrorel.coterie.ui.home.coterie.detail

import com.renrorel.coterie.CoterieStore
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class CoterieIdObserver(private val captured: Any?, initialValue: String, private val activity: CoterieDetailActivity) : ObservableProperty<String>(initialValue) {
    /**
     * Runs on each later assignment, not for the initial value; a missing store entry sets the
     * coterie to null.
     */
    override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
        val response = CoterieStore.getCoterie(newValue)
        activity.coterie = response?.space
    }
}
