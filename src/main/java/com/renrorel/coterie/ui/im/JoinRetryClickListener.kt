/*
 * Click listener that logs the chat activity and shows the join_space_retry toast; it ignores the
 * clicked view and starts no retry itself.
 */
package com.renrorel.coterie.ui.im

import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils

class JoinRetryClickListener(private val activity: ImChatActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        LogUtils.log(activity)
        activity.apply { ToastUtils.show(this, resString(this, R.string.join_space_retry)) }
    }
}
