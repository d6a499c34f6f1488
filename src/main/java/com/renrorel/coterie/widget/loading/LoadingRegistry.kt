package com.renrorel.coterie.widget.loading

/**
 * Views that load one thing at a time under a key (the html videos under "html_loading"): each
 * registers its aim, and starting a load under the key tells every aim which value now loads, so
 * the others go back to idle. [LoadingState.setState] with 0 resets them all.
 */
object LoadingRegistry {

    private val aims = mutableMapOf<String, MutableList<LoadingAim<Any?>>>()

    fun <T> register(key: String, aim: LoadingAim<T>) {
        @Suppress("UNCHECKED_CAST")
        aims.getOrPut(key) { mutableListOf() }.add(aim as LoadingAim<Any?>)
    }

    fun <T> unregister(key: String, aim: LoadingAim<T>) {
        aims[key]?.remove(aim as Any)
    }

    fun start(key: String, value: Any?) {
        aims[key]?.toList()?.forEach { it.onStart(value) }
    }

    object LoadingState {
        fun setState(key: String, value: Any?) = start(key, value)
    }
}

/** Told the value that starts loading under its key. */
class LoadingAim<T>(private val action: (T) -> Unit) {
    @Suppress("UNCHECKED_CAST")
    fun onStart(value: Any?) = action(value as T)
}
