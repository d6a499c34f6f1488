/*
 * Handles the community detail loaded for a topic deep link on the home activity. With no member
 * info it opens the preview screen, and also the topic when the space preview value is "all", then
 * returns. A current member opens the topic directly. An expired member first loads the topic and
 * passes it, with this object, to DeepLinkTopicLambda.
 */
package com.renrorel.coterie

import android.content.Intent
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.req.TopicRequest
import com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.coterie.ui.home.coterie.feed.NewCoteriePreviewActivity
import io.reactivex.functions.Consumer

class DeepLinkDetailLambda(val identifier: String, val topicId: String, val applyIntent: Intent, val activity: NewHomeActivity) : Function1<CoterieDetailResponse, kotlin.Unit> {
    override fun invoke(coterieDetail: CoterieDetailResponse) {
        val info = coterieDetail.me ?: run {
            NewCoteriePreviewActivity.start(activity, coterieDetail)
            // 如果预览的topic可见，则直接打开该topic，如果不可见则只打开社区
            if (coterieDetail.space?.preview == "all") {
                CoterieDetailActivity.Navigator.openTopic(activity, identifier, topicId)
            }
            return
        }
        val flg = info.expired
        if (flg) {
            // The subscribe error consumer is empty, so an error that reaches it opens nothing.
            // DeepLinkTopicLambda reads activity, identifier and topicId back from this object.
            RequestHelper.wrap(TopicRequest.getTopics(identifier, topicId))
                .compose(RequestHelper.handleError<Topic>(identifier))
                .subscribe(DeepLinkTopicLambda(info, this, coterieDetail), Consumer<Throwable> { })
                .let { RequestHelper.bind(it, activity) }
        } else {
            CoterieDetailActivity.Navigator.openTopic(activity, identifier, topicId)
        }
    }
}
