/*
 * Picks a screen once coterie detail has loaded. If the detail carries a non-null me, the member
 * detail for vipIdentifier opens. Otherwise the coterie preview opens with the detail.
 */
package com.renrorel.coterie.ui.im.holder

import com.renrorel.coterie.ui.im.holder.ShareTopicHolder.JoinChatClickListener
import android.app.Activity
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.ui.home.coterie.feed.NewCoteriePreviewActivity
import com.renrorel.coterie.ui.home.coterie.setting.MemberDetailActivity

internal class MemberOrPreviewCallback(
    private val act: Activity,
    private val joinChatClickListener: JoinChatClickListener,
    private val vipIdentifier: String
) : (CoterieDetailResponse) -> Unit {

    override fun invoke(coterieDetail: CoterieDetailResponse) {
        onDetailLoaded(coterieDetail)
    }

    fun onDetailLoaded(coterieDetail: CoterieDetailResponse) {
        if (coterieDetail.me != null) {
            MemberDetailActivity.start(act, vipIdentifier)
            // Returning here keeps the preview from opening as well.
            return
        }
        NewCoteriePreviewActivity.start(act, coterieDetail)
    }
}
