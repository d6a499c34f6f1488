/*
 * Opens the goods detail screen for a shared goods message when it is invoked with coterie detail,
 * which it does not read. The activity is taken from the listener's holder at call time.
 */
package com.renrorel.coterie.ui.im.holder

import com.renrorel.coterie.ui.im.holder.ShareTopicHolder.JoinChatClickListener
import com.renrorel.coterie.CourseNavigator
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.im.presentation.model.GoodsMessage
import com.renrorel.coterie.ui.base.AppBaseActivity

internal class GoodsOpener(
    private val identifier: String?,
    private val goods: GoodsMessage,
    private val joinChatClickListener: JoinChatClickListener
) : (CoterieDetailResponse) -> Unit {
    override fun invoke(coterieDetail: CoterieDetailResponse) {
        openGoods(coterieDetail)
    }

    fun openGoods(coterieDetail: CoterieDetailResponse) {
        // The holder's context must be an AppBaseActivity, or the cast throws.
        val context = ShareTopicHolder.getContext(joinChatClickListener.holder).let { it as AppBaseActivity }
        // Passes the goods message's own circleIdentifier, not the identifier given to the
        // constructor.
        CourseNavigator.navigateToGoodsDetail(context, goods.goodsID, goods.circleIdentifier)
    }
}
