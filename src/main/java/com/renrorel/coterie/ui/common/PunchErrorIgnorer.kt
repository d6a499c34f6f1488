/*
 * Discards errors from the check-in activity request after casting them to Throwable.
 */
package com.renrorel.coterie.ui.common

object PunchErrorIgnorer : io.reactivex.functions.Consumer<Any> {

    override fun accept(t: Any) {
        ignoreError(t as Throwable)
    }

    private fun ignoreError(throwable: Throwable?) {

    }
}
