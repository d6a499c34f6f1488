package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.SearchTopic
import com.renrorel.coterie.ui.base.BaseResponse

/** What a search in a space found: its labels and a page of its topics (meta.topics_more). */
@Keep
class CoterieSearchResponse : BaseResponse() {
    var labels: ArrayList<Label> = ArrayList()
    var topics: List<SearchTopic> = ArrayList()
}
