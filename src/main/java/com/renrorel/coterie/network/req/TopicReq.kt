/*
 * Forwards topic reads to TopicRequest and sends pinning through a TopicApi proxy built on first
 * use. Space pinning puts identifier and id in the path. Area pinning puts the id in the path and
 * the identifier in the query, so TopicApi takes the two arguments in the opposite order.
 */
package com.renrorel.coterie.network.req

import com.renrorel.coterie.network.RetrofitFactory
import com.renrorel.coterie.network.service.TopicApi
import com.renrorel.coterie.utils.AppEnvironment

/** Topic detail, a member's topics, and pinning a topic to the top of a space or an area. */
object TopicReq {

    private val topicApi: TopicApi by lazy {
        RetrofitFactory.createClient(AppEnvironment.baseUrl()).create(TopicApi::class.java)
    }

    fun topicDetail(identifier: String, topicId: String, withAttachment: Boolean = false) =
        TopicRequest.getTopics(identifier, topicId, withAttachment)

    /**
     * perPage defaults to 25, but it comes before the required type, so a caller who wants the
     * default must pass type by name.
     */
    fun getUserTopics(identifier: String, userId: String, page: Int, perPage: Int = 25, type: String) =
        TopicRequest.getUserTopics(identifier, userId, page, perPage, type)

    fun coterieSetToTop(identifier: String, id: String) = topicApi.setToTop(identifier, id)
    fun coterieCancelToTop(identifier: String, id: String) = topicApi.cancelToTop(identifier, id)
    /**
     * The arguments are swapped here to match TopicApi's (id, identifier) order.
     */
    fun areaSetToTop(identifier: String, id: String) = topicApi.areaSetToTop(id, identifier)
    fun areaCancelToTop(identifier: String, id: String) = topicApi.areaCancelToTop(id, identifier)
}
