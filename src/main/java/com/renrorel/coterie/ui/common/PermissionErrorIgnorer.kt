/*
 * RxJava consumer used for permission-check errors; casts the value to Throwable and discards it.
 */
package com.renrorel.coterie.ui.common

object PermissionErrorIgnorer : io.reactivex.functions.Consumer<Any> {
    override fun accept(t: Any) {
        ignoreError(t as Throwable)
    }

    private fun ignoreError(t: Throwable?) {
    }
}
