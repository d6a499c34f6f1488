/*
 * Completes the expired-member path of DeepLinkDetailLambda once the topic has loaded. It takes
 * the activity, identifier and topic id from that outer object.
 */
package com.renrorel.coterie

import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.coterie.ui.login.UserInfo
import io.reactivex.functions.Consumer

class DeepLinkTopicLambda(val info: UserInfo, val outer: DeepLinkDetailLambda, val response: CoterieDetailResponse) : Consumer<Topic> {

    override fun accept(topic: Topic) {
        // A topic created after the member's expire_ts opens the space instead. For example,
        // expire_ts 100 and created_ts 150 go to openSpace, while equal values open the topic. A
        // response without a space opens nothing.
        if (info.expire_ts < topic.created_ts) {
            response.space?.let {
                NewHomeActivity.openSpace(outer.activity, it, isRequest = true)
            }
        } else {
            CoterieDetailActivity.Navigator.openTopic(outer.activity, outer.identifier, outer.topicId)
        }
    }
}
