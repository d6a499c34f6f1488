/*
 * Routes taps inside a comment row of the coterie detail screen back to the owning activity. Each
 * tap passes the same gates in order: a destroyed activity drops it, preview mode shows the
 * preview dialog, and a blocked space or expired membership in the cached store entry shows a
 * toast. Only after that is the view's tag read as the CommentReply, and the view id chooses
 * between replying, liking, opening the reply thread or deleting.
 */
package com.renrorel.coterie.ui.home.coterie.detail

import android.view.View
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.like
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.extension.unLike
import com.renrorel.coterie.model.CommentReply
import com.renrorel.coterie.utils.LogUtils.isActivityDestroyed as isActivityInvalid
import com.renrorel.coterie.utils.show as showToast
import com.renrorel.coterie.widget.dialog.AskDialog
import com.werb.library.action.MoreClickListener

class CommentClickListener(private val activity: CoterieDetailActivity) : MoreClickListener() {
    override fun onItemClick(v: View, position: Int) {
        if (isActivityInvalid(activity)) {
            return
        }
        if (activity.isPreview) {
            val dialog = activity.previewDialog
            dialog.show(activity.supportFragmentManager, "previewDialog")
            return
        }

        // The blocked and expired checks run only when the store holds this coterie; a null
        // response or a null flag lets the tap through.
        val response = CoterieStore.getCoterie(activity.coterieId)
        if (response != null) {
            if (response.space?.blocked ?: false) {
                showToast(activity, activity.stringOf(R.string.try_after_unblocked))
                return
            }
            if (response.me?.expired ?: false) {
                showToast(activity, activity.stringOf(R.string.try_after_renew_pay))
                return
            }
        }

        // Every clickable view in the row must carry its CommentReply as the tag, or this cast
        // throws.
        val reply = v.tag as CommentReply
        when (v.id) {
            R.id.contentLayout, R.id.parentLayout -> {
                // The reply target is stored first so it is already set when the permission is
                // handled below.
                activity.reply = reply
                // A permission value the view model already holds is handled at once; otherwise a
                // one-off check is requested for this coterie and the topic's partition.
                activity.permissionViewModel.permission.value?.let { permission ->
                    activity.handlePermission(permission)
                } ?: activity.permissionViewModel.checkPermissionOnce(
                        activity.coterieId, activity.topic?.partition_id
                )
            }
            R.id.likeImageLayout -> {
                // The row is redrawn first with the payload from unLike or like, and only then is
                // the request sent through the activity.
                if (reply.isLiked) {
                    activity.adapter.notifyItemChanged(position, reply.unLike())
                    activity.unlikeComment(reply)
                } else {
                    activity.adapter.notifyItemChanged(position, reply.like())
                    activity.likeComment(reply)
                }
            }

            R.id.replyLayout, R.id.commentTipLL -> {
                // Nothing opens while the coterie is not loaded; the reply is given the current
                // topic before it is handed on.
                activity.coterie?.let {
                    CommentDetailActivity.start(activity,
                            reply.apply { topic = activity.topic },
                            it.identifier)
                }
            }

            R.id.delete -> {
                activity.supportFragmentManager.let {
                    val dialog = AskDialog.newInstance()
                    dialog.content(activity.stringOf(R.string.confirm_delete_reply))
                    // Deletion runs only after the user confirms in the dialog.
                    dialog.positive { activity.deleteComment(reply) }
                    dialog.show(it, AskDialog::class.java.simpleName)
                }
            }
        }
    }
}
