package com.renrorel.coterie.ui.common

/**
 * Drops member info errors silently; a non-Throwable argument throws ClassCastException.
 */
object MemberInfoErrorIgnorer : io.reactivex.b.f<Any> {
    override fun accept(t: Any) {
        ignoreError(t as Throwable)
    }

    private fun ignoreError(error: Throwable?) {

    }
}
