/*
 * Keeps a LinkedHashMap and a listener list, each guarded by its own lock. put, remove and clear
 * change the map under its lock, then call listeners with each key outside it, on the caller's
 * thread, from a copy of the list.
 */
package com.renrorel.coterie.utils.observable

/** A map that tells its listeners the key of each entry put or removed (each key, on clear). */
class ObservableMap<K, V> {

    private val map = LinkedHashMap<K, V>()
    private val listeners = mutableListOf<(K) -> Unit>()

    operator fun get(key: K): V? = synchronized(map) { map[key] }

    fun put(key: K, value: V) {
        synchronized(map) { map[key] = value }
        notifyChanged(key)
    }

    fun remove(key: K): V? {
        val removed = synchronized(map) { map.remove(key) }
        // Removing an absent key, or one mapped to null, notifies no one.
        if (removed != null) notifyChanged(key)
        return removed
    }

    fun clear() {
        val keys = synchronized(map) { map.keys.toList().also { map.clear() } }
        keys.forEach { notifyChanged(it) }
    }

    fun addListener(listener: (K) -> Unit) {
        synchronized(listeners) { listeners += listener }
    }

    fun clearListeners() {
        synchronized(listeners) { listeners.clear() }
    }

    private fun notifyChanged(key: K) {
        synchronized(listeners) { listeners.toList() }.forEach { it(key) }
    }
}
