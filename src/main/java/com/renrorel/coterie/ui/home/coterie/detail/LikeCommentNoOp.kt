package com.renrorel.coterie.ui.home.coterie.detail

/**
 * Stateless shared callback; invoking it has no effect at all.
 */
object LikeCommentNoOp : () -> Unit {
    override fun invoke() {
        doNothing()
    }

    fun doNothing() {}

    /** The shared instance, under the name the class version of this callback gave it. */
    val instance: LikeCommentNoOp get() = this
}
