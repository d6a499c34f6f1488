/*
 * Shared reply-like callback object; invoking it has no effect.
 */
package com.renrorel.coterie.ui.home.coterie.detail

object LikeReplyNoOp : () -> Unit {
    override fun invoke() {
        doNothing()
    }

    fun doNothing() {}
}
