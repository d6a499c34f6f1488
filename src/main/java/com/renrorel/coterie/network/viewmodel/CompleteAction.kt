/*
 * Adapts a Kotlin lambda to an RxJava Action, invoking it on run.
 */
package com.renrorel.coterie.network.viewmodel

import io.reactivex.functions.Action

class CompleteAction(private val action: () -> Unit) : Action {
    override fun run() {
        action.invoke()
    }
}
