/*
 * Dispatches clicks inside a reply row by view id. Delete asks for confirmation first, the like
 * area toggles the like state, and any other view makes the reply the target and then goes through
 * the permission check.
 */
package com.renrorel.coterie.ui.home.coterie.detail

import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.like
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.extension.unLike
import com.renrorel.coterie.model.CommentReply
import com.renrorel.coterie.widget.dialog.AskDialog

class ReplyItemClickListener(private val activity: CommentDetailActivity) :
    com.werb.library.action.MoreClickListener() {
    override fun onItemClick(v: View, pos: Int) {
        activity.apply {
            // Every clickable view must carry its CommentReply as tag, because any other tag makes
            // this cast throw.
            val reply = v.tag as CommentReply
            when (v.id) {
                R.id.delete -> {
                    val requester = supportFragmentManager
                    AskDialog.newInstance().apply {
                        content(resString(R.string.confirm_delete_reply))
                        // deleteReply runs only if the user confirms the dialog.
                        positive {
                            deleteReply(reply)
                        }
                    }.show(requester, AskDialog::class.java.simpleName)
                }
                R.id.likeImageLayout -> {
                    // The row is redrawn with the payload from like() or unLike() before likeReply
                    // or unlikeReply is called, so the change shows at once.
                    if (reply.isLiked()) {
                        adapter.notifyItemChanged(pos, reply.unLike())
                        unlikeReply(reply)
                    } else {
                        adapter.notifyItemChanged(pos, reply.like())
                        likeReply(reply)
                    }
                }
                else -> {
                    // The reply is stored on the activity before either permission path runs,
                    // because onPermissionResult receives only the permission value.
                    this.reply = reply
                    // If a permission value is already cached, it is handled at once and the
                    // return skips the check below. Otherwise a one-time check is requested for
                    // this identifier and the topic's partition, which may be null.
                    permissionsViewModel.permission.value?.let {
                        onPermissionResult(
                            it
                        )
                        return
                    }

                    permissionsViewModel.checkPermissionOnce(
                        identifier,
                        comment?.topic?.partition_id
                    )
                }
            }
        }
    }
}
