/*
 * Handles the comment send button. It returns early if the activity is destroyed, then reads the
 * comment field. Empty input is ignored, and whitespace-only input is cleared with a toast. Any
 * other input is sent through activity.runIfNotMuted.
 */
package com.renrorel.coterie.ui.im

import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.textOf
import com.renrorel.coterie.ui.common.AtEditText
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils

class SendCommentClickListener(private val activity: ImChatActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (LogUtils.isActivityDestroyed(activity)) {
            return
        }

        // Truly empty input returns silently, with no toast.
        if (activity.findViewById<AtEditText>(ViewIds.comment_content).textOf().isEmpty()) {
            return
        }

        // For example, "   " passes the empty check above but trims to empty, so it is cleared and
        // the user is told.
        if (activity.findViewById<AtEditText>(ViewIds.comment_content).textOf().trim().isEmpty()) {
            activity.findViewById<AtEditText>(ViewIds.comment_content).text?.clear()
            ToastUtils.show(activity, activity.getStringRes(R.string.im_input_null))
            return
        }
        activity.runIfNotMuted {
            activity.sendComment()
        }
    }
}
