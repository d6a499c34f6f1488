/*
 * Wraps topic and comment endpoints on two services, each built from its own createClient call on
 * first use of the object. Reads and most writes forward their arguments unchanged. Share calls
 * also pass through the handleResponse extension, and delete, pin, unlike and move first pack
 * identifier and ids into a JSON body. Topic comments are created through the comment service but
 * listed through the topic service.
 */
package com.renrorel.coterie.network.req

import com.google.gson.JsonObject
import com.renrorel.coterie.api.request.TopicShareNoteRequest
import com.renrorel.coterie.api.response.ShareTopicNoteReponse
import com.renrorel.coterie.api.response.SpaceTopicResponse
import com.renrorel.coterie.extension.handleResponse
import com.renrorel.coterie.model.CommentBody
import com.renrorel.coterie.model.CommentReply
import com.renrorel.coterie.model.LikeOrUnlikeResponse
import com.renrorel.coterie.model.Tips
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.network.RetrofitFactory
import com.renrorel.coterie.network.service.CommentService
import com.renrorel.coterie.network.service.TopicApi
import com.renrorel.coterie.network.api.jsonToRequestBodyWith
import com.renrorel.coterie.ui.editor.UploadAttachmentObject
import com.renrorel.coterie.utils.AppEnvironment
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response

object TopicRequest {

    private val topicApi = RetrofitFactory.createClient(
        AppEnvironment.baseUrl()
    ).create(TopicApi::class.java)

    private val commentApi = RetrofitFactory.createClient(
        AppEnvironment.baseUrl()
    ).create(CommentService::class.java)

    /**=================================
     * 获取链接
     * shareTopicNote -> 话题类型首次分享
     * reshareTopicNote -> 话题类型再次分享（永久链接）
     *==================================*/
    fun shareTopicNote(identifier: String, topicId: String): Observable<Response<ShareTopicNoteReponse>> {
        // topicId fills both the second and third TopicShareNoteRequest arguments;
        // reshareTopicNote sends the same body shape and differs only in the endpoint.
        return topicApi.shareTopicNote(identifier, topicId, TopicShareNoteRequest(identifier, topicId, topicId)).handleResponse()
    }

    fun reshareTopicNote(identifier: String, topicId: String): Observable<Response<ShareTopicNoteReponse>> {
        return topicApi.reshareTopicNote(identifier, topicId, TopicShareNoteRequest(identifier, topicId, topicId)).handleResponse()
    }

    /**
     * 上传附件到通知区
     */
    fun uploadAttachment(identifier: String, attachment: UploadAttachmentObject): Observable<Response<Topic>> {
        return topicApi.uploadAttachment(identifier, attachment)
    }

    /**
     * 上传附件到话题
     */
    fun uploadTopicAttachment(
        identifier: String,
        topicId: String,
        attachment: UploadAttachmentObject
    ): Observable<Response<Topic>> {
        return topicApi.uploadTopicAttachment(identifier, topicId, attachment)
    }

    /**
     * 获取话题的内容
     */
    fun getTopics(
        identifier: String,
        topicID: String,
        withAttachment: Boolean = false,
        fromNoticeArea: Boolean = false
    ): Observable<Response<Topic>> {
        // Each flag adds its key only when true, so with both defaults the map is empty. Unlike
        // updateSubject in SpaceActivityRequest, attachment_url is never sent as "0" here.
        val params = hashMapOf<String, String>()
        if (withAttachment) {
            params["attachment_url"] = "1"
        }
        if (fromNoticeArea) {
            params["from"] = "notice_area"
        }
        return topicApi.getTopics(identifier, topicID, params)
    }

    /**
     * 移动话题
     *
     * @param identifier  话题所在圈子的 identifier
     * @param topicId     要移动的话题的 id
     * @param partitionId 要移动到分区的 id
     */
    fun movePartition(
        identifier: String,
        topicId: String,
        partitionId: String
    ): Observable<Response<Void?>> {
        // All three ids travel in a JSON body built from a Gson JsonObject, e.g.
        // {"identifier":"s","id":"t","partition_id":"p"}, with the media type taken from
        // AppEnvironment.mediaType(); there are no path arguments.
        val JSON = AppEnvironment.mediaType()
        val mJsonObject = JsonObject().apply {
            addProperty("identifier", identifier)
            addProperty("id", topicId)
            addProperty("partition_id", partitionId)
        }
        return topicApi.movePartition(
            RequestBody.create(
                JSON,
                mJsonObject.toString()
            )
        )
    }

    /**
     * 获取指定分区下的话题
     *
     * partitionId 为空或分区请求为空时获取圈子内的话题，两者都为空时抛 NullPointerException
     *
     */
    fun getSpaceTopics(
        page: Int,
        perPage: Int = 25,
        identifier: String,
        partitionId: String?
    ): Observable<Response<SpaceTopicResponse>> {
        // A non-null partitionId selects the partition endpoint; otherwise obs is still null and
        // the whole-space endpoint is used. Example: partitionId null, page 1 and the default
        // perPage give getSpaceTopics(identifier, 1, 25).
        var obs: Observable<Response<SpaceTopicResponse>>? =
            null
        partitionId?.run {
            obs =
                topicApi.getPartitionTopics(identifier, partitionId, page, perPage)
        }
        if (obs == null) {
            obs = topicApi.getSpaceTopics(identifier, page, perPage)
        }

        if (obs == null) {
            throw NullPointerException("identifier or partitionid was empty!")
        }
        return obs!!
    }

    /**
     * The result type is Response<Void?>, so callers get no topic body from this call.
     */
    fun getTopic(identifier: String, id: String): Observable<Response<Void?>> {
        return topicApi.getTopic(identifier, id)

    }

    /**
     * 删除单个 Topic
     */
    fun deleteTopic(identifier: String, id: String): Observable<Response<Void?>> {
        // identifier and id are added to a fresh JsonObject inside the lambda and handed to
        // jsonToRequestBodyWith to form the request body; pinTopic and unlikeTopic build their
        // bodies the same way.
        return topicApi.deleteTopic(
            jsonToRequestBodyWith(JsonObject()) {
                addProperty("identifier", identifier)
                addProperty("id", id)
            }
        )
    }

    /**
     * 关闭Topic
     */
    fun closeTopic(identifier: String, id: String): Observable<Response<Void?>> {
        // Unlike deleteTopic and pinTopic, closing passes identifier and id as plain arguments
        // rather than in a JSON body.
        return topicApi.closeTopic(identifier, id)
    }

    /**
     * 置顶 Topic
     */
    fun pinTopic(identifier: String, id: String): Observable<Response<Void?>> {

        return topicApi.pinTopic(
            jsonToRequestBodyWith(JsonObject()) {
                addProperty("identifier", identifier)
                addProperty("id", id)
            }
        )
    }

    /**
     * 点赞
     */
    fun likeTopic(identifier: String, id: String): Observable<Response<LikeOrUnlikeResponse>> {
        // Liking passes identifier and id as arguments, while unlikeTopic sends them in a JSON
        // body.
        return topicApi.likeTopic(identifier, id)
    }

    /**
     * 取消点赞
     */
    fun unlikeTopic(identifier: String, id: String): Observable<Response<LikeOrUnlikeResponse>> { return topicApi.unlikeTopic(
            jsonToRequestBodyWith(JsonObject()) {
                addProperty("identifier", identifier)
                addProperty("id", id)
            }
        )
    }

    /**
     * 随便看看
     * @param identifier 圈子ID
     * @param order 排序
     * @param page 当前页面
     */
    fun getTopicsList(identifier: String,
                      page: Int, perPage: Int = 25,
                      order: String? = null, partitionId: String? = null, labelId: String? = null, tag: String? = null): Observable<Response<SpaceTopicResponse>>{
        // The optional filters default to null and are forwarded as is; perPage defaults to 25, as
        // in the other paged calls here.
        return topicApi.getTopicsList(identifier, page, perPage, order, partitionId, labelId, tag)
    }

    fun getUserTopics(identifier: String,
                      userId: String,
                      page: Int, perPage: Int = 25,
                      type: String): Observable<Response<SpaceTopicResponse>>{
        // Lists one user's topics within a space, paged by page and perPage, with type passed
        // through unchanged.
        return topicApi.getUserTopics(identifier, userId, page, perPage, type)
    }

    /** CommentService 中的方法*/

    /**
     * 创建评论
     */
    fun createTopicComment(
        identifier: String, topicId: String,
        commentBody: CommentBody
    ): Observable<Response<CommentReply>> {
        // Comments are created through commentApi, keyed by topic id, with a CommentBody payload
        // instead of the RequestBody used in CommentRequest.
        return commentApi.createComment(identifier, topicId, commentBody) }

    /**
     * 创建评论回复
     */
    fun editTopicComment(identifier: String, commentId: String,
                         commentBody: CommentBody
    ): Observable<Response<CommentReply>> {
        // Replies go to createReply, keyed by the parent comment's id, with the same CommentBody
        // shape as top-level comments.
        return commentApi.createReply(identifier, commentId, commentBody)
    }

    /**
     * 话题评论列表数据
     */

    fun getTopicTips(identifier: String, topicId: String, page: Int, perPage: Int = 25): Observable<Response<Tips>> {
        // Listing uses topicApi rather than commentApi, paged with perPage defaulting to 25.
        return topicApi.getTopicTips(identifier, topicId, page, perPage)
    }

    /**
     * 评论回复评论列表数据
     */

    fun getCommentTips(identifier: String, commentId: String, page: Int, perPage: Int = 25): Observable<Response<Tips>> {
        // Uses the same paging as getTopicTips but lists the replies under a comment id.
        return topicApi.getCommentTips(identifier, commentId, page, perPage)
    }

}
