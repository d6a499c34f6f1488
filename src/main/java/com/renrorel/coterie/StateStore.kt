package com.renrorel.coterie

/**
 * Runs each dispatched action through the reducer against the state, then hands it to the
 * listeners (in the order they were added).
 */
class StateStore<S, A>(private val reducer: (S, A) -> Unit) {

    private val listeners = ArrayList<(A) -> Unit>()

    @Synchronized
    fun dispatch(state: S, action: A) {
        reducer(state, action)
        ArrayList(listeners).forEach { it(action) }
    }

    @Synchronized
    fun addListener(listener: (A) -> Unit) {
        listeners.add(listener)
    }

    @Synchronized
    fun clearListeners() {
        listeners.clear()
    }
}
