/*
 * RxJava error consumer that casts each received value to Throwable, then discards it.
 */
package com.renrorel.coterie.ui.common

object MemberInfoErrorIgnorer : io.reactivex.functions.Consumer<Any> {
    override fun accept(t: Any) {
        ignoreError(t as Throwable)
    }

    private fun ignoreError(error: Throwable?) {

    }
}
