package com.renrorel.coterie.ui.editor.info

import com.renrorel.coterie.api.response.AreaDetail
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.api.response.LabelResponse
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.req.AreaRequests
import com.renrorel.coterie.network.req.LabelRequests
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.repository.CoterieFeedRepository
import io.reactivex.Observable

/**
 * The punch editor's lookups of its coterie, the coterie's pinned labels and an area; each answer
 * arrives on the main thread. Area lookups go to the coterie whose detail was asked for last.
 */
class AreaRepository(private val activity: AppBaseActivity) {

    private var identifier = ""

    fun getCoterieDetail(identifier: String): Observable<CoterieDetailResponse> {
        this.identifier = identifier
        return CoterieFeedRepository().getCoterieDetail(identifier)
            .compose(RequestHelper.applySchedulers())
    }

    fun getLabels(identifier: String): Observable<LabelResponse> =
        LabelRequests.getLabelList(identifier, null)
            .compose(RequestHelper.applySchedulers())
            .compose(RequestHelper.response(identifier))

    fun getAreaDetail(areaId: String): Observable<AreaDetail> =
        AreaRequests.getAreaDetail(identifier, areaId)
            .compose(RequestHelper.applySchedulers())
            .compose(RequestHelper.response(identifier))
}
