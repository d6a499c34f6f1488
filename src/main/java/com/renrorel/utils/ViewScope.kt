/*
 * Keeps one MainScope per view in a WeakHashMap, so an entry does not keep its view alive, and
 * cancels that scope when the view detaches from its window. ScopeProvider.launch starts a
 * coroutine in it.
 */
package com.renrorel.utils

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.WeakHashMap

private val scopes = WeakHashMap<View, CoroutineScope>()

/** A main-thread coroutine scope of [view], cancelled when the view leaves its window. */
fun viewScope(view: View): CoroutineScope =
    scopes[view]?.takeIf { it.isActive } ?: MainScope().also { scope ->
        scopes[view] = scope
        // Each new scope gets its own listener, which removes itself, drops the map entry and
        // cancels the scope. A later call after a detach finds no live scope and makes a new one.
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}

            override fun onViewDetachedFromWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                scopes.remove(v)
                scope.cancel()
            }
        })
    }

object ScopeProvider {
    fun launch(view: View, block: suspend CoroutineScope.() -> Unit): Job = viewScope(view).launch(block = block)
}
