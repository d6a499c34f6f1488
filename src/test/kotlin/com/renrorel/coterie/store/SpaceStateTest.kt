/*
 * Checks ObservableMap and StateStore directly, without Android or the server: which keys a change
 * reports, and whether listeners hear an action before or after the reducer.
 */
package com.renrorel.coterie.store

import com.renrorel.coterie.StateStore
import com.renrorel.coterie.utils.observable.ObservableMap
import org.junit.Assert.assertEquals
import org.junit.Test

/** The change streams CoterieStore builds on: its space cache and its action store. */
class SpaceStateTest {

    @Test
    fun theCacheTellsWhichSpaceChanged() {
        val cache = ObservableMap<String, String>()
        val changed = mutableListOf<String>()
        cache.addListener { changed += it }
        cache.put("a", "space a")
        cache.put("b", "space b")
        cache.remove("missing")
        cache.remove("a")
        cache.clear()
        // Removing a missing key reports nothing; clear reports each key still held, here only
        // "b".
        assertEquals(listOf("a", "b", "a", "b"), changed)
        cache.clearListeners()
        cache.put("c", "space c")
        // Once the listeners are cleared, a put reports nothing: the count stays at 4.
        assertEquals(4, changed.size)
    }

    @Test
    fun anActionReachesListenersAfterTheReducer() {
        val log = mutableListOf<String>()
        val store = StateStore<MutableList<String>, String>({ state, action -> state += "reduced $action" })
        store.addListener { log += "heard $it (${log.size})" }
        store.dispatch(log, "exit")
        // The reducer runs first, so the listener sees one entry in the log already: "(1)".
        assertEquals(listOf("reduced exit", "heard exit (1)"), log)
    }
}
