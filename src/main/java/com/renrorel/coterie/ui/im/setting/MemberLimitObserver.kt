/*
 * Rebuilds the member-limit settings row whenever the observed limit changes. It finds the row's
 * index by its title string, then passes a new SettingItemRight to adapter.b at that index. The
 * new item carries the formatted count and the window background color.
 */
package com.renrorel.coterie.ui.im.setting

import androidx.lifecycle.Observer
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.findIndexWithTitle
import com.renrorel.coterie.extension.colorOf as resColor
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.model.SettingItemRight
import com.renrorel.coterie.utils.LogUtils
import com.werb.library.MoreAdapter

class MemberLimitObserver(
    private val adapter: MoreAdapter
) : Observer<Int> {

    override fun onChanged(t: Int?) {
        refreshMemberLimit(t)
    }

    private fun refreshMemberLimit(integer: Int?) {
        LogUtils.log("群管理 改了chatMemberLimit。。")
        // The lookup and the new item use the same title, so each later change finds the replaced
        // row again.
        adapter.b(
            adapter.findIndexWithTitle(resString(R.string.group_chat_member_limit)),
            SettingItemRight(
                chatSettingTitleLeft = resString(R.string.group_chat_member_limit),
                chatSettingTitleRight = String.format(resString(R.string.people_count), integer),
                backgroundColor = resColor(R.color.colorWindowBg)
            )
        )
    }
}
