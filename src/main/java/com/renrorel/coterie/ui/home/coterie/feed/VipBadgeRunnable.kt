/*
 * Runnable that shows the VIP cover image only when levelTitle measures at least 72dp wide, then
 * sets the cover's level icon from the user's level.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.setLevelIcon as setVipLevel
import com.renrorel.coterie.extension.setVisible as setVisibleIf
import com.renrorel.coterie.ui.login.UserInfo

class VipBadgeRunnable(val info: UserInfo, val fragment: CoterieFragment, val response: CoterieDetailResponse) : Runnable {
    /**
     * Before levelTitle has been measured, measuredWidth is 0, so the cover would stay hidden.
     */
    override fun run() {
        // The cover is shown only when the level title is at least 72dp wide
        fragment.view?.findViewById<AppCompatImageView>(ViewIds.vipBgCoverExp)?.setVisibleIf(fragment.requireView().findViewById<AppCompatTextView>(ViewIds.levelTitle).measuredWidth >= 72f.dpToPx())

        // The level icon is set even when the cover is hidden.
        fragment.view?.findViewById<AppCompatImageView>(ViewIds.vipBgCoverExp)?.setVipLevel(info.level)
    }
}
