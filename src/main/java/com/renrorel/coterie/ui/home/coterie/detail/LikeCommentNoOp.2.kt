package com.renrorel.coterie.ui.home.coterie.detail

/**
 * Callback that does nothing. Reuse the shared instance instead of creating new ones.
 */
class LikeCommentNoOp : () -> Unit {

    override fun invoke() {
        // Callback that deliberately does nothing.
    }


    companion object {
        val instance = LikeCommentNoOp()
    }

}
