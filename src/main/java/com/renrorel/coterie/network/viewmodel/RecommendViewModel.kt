/*
 * Loads the space list through CoterieFeedRepository and calls the block only on success, since
 * failures are dropped. The subscription is registered with RequestHelper together with this view
 * model, not returned.
 */
package com.renrorel.coterie.network.viewmodel

import com.renrorel.coterie.api.response.SpaceListResponse
import com.renrorel.coterie.network.BaseViewModel2
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.repository.CoterieFeedRepository

class RecommendViewModel : BaseViewModel2() {
    private val repository = CoterieFeedRepository()
    
    fun loadRecommend(block: (SpaceListResponse) -> Unit) {
        // No arguments are passed, so the repository alone decides which list is requested.
        val model = repository.getSpaceList()
                .subscribe(RecommendSuccessConsumer(block), RecommendErrorConsumer())
        RequestHelper.addDisposable(model, this)
    }
}
