/*
 * Boolean callback that writes its argument into the activity's needRefresh flag.
 */
package com.renrorel.coterie.ui.home.coterie.detail

class SetRepliesLoading(private val space: String, private val activity: CommentDetailActivity) :

    (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        activity.apply {
            needRefresh = it
        }

    }
}
