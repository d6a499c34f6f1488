/*
 * Wraps the topic network calls in Rx Observables for the feed screens. The calls take one of two
 * paths. List and partition calls forward to TopicRequest and hand back the raw Retrofit Response.
 * Every other call goes to the injected TopicApi, has applySchedulers and then handleResponse
 * composed on, and emits the parsed body. Request bodies are Gson JsonObjects turned into request
 * bodies by jsonToRequestBody or jsonToRequestBodyWith. Besides the injector, the only state the
 * repository holds is its two LiveData fields, which callers read and set.
 */
package com.renrorel.coterie.ui.home.coterie.feed.topic

import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.api.base.BaseApiRepository
import com.renrorel.coterie.api.request.CheckShareStateRequestBody
import com.renrorel.coterie.api.response.AllUserResponse
import com.renrorel.coterie.api.response.ReportResponse
import com.renrorel.coterie.api.response.SpaceTopicResponse
import com.renrorel.coterie.api.response.TopicShareResponse
import com.renrorel.coterie.model.AttachmentFile
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.LikeOrUnlikeResponse
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.network.service.TopicApi
import com.renrorel.coterie.network.api.jsonToRequestBody
import com.renrorel.coterie.network.api.jsonToRequestBodyWith
import com.renrorel.coterie.network.applySchedulers
import com.renrorel.coterie.network.handleResponse
import com.renrorel.coterie.network.req.TopicRequest
import com.renrorel.coterie.ui.base.BaseResponse
import io.reactivex.Observable
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance
import retrofit2.Response
import java.util.HashMap

class TopicRepository : BaseApiRepository(), KodeinAware {

    /**
     * The injector is found through the application instance, so the repository can be built with
     * no arguments, as the ViewModel factory does.
     */
    override val kodein: Kodein by closestKodein(MyApp.instance)

    val topicLiveData = MutableLiveData<Topic>()

    /** True while a feed page is loading (the topics page sets it back to false). */
    val loadingState = MutableLiveData<Boolean>()

    /**
     * Kodein resolves this lazily on first use, so the container must hold a TopicApi binding
     * before any method that uses it runs.
     */
    private val topicApi: TopicApi by instance()

    fun loadSpaceTopics(
        identifier: String,
        i: Int,
        view: String?,
        nextKey: String?,
        pageSize: Int,
        cursor: String?,
        order: String?
    ): Observable<Response<SpaceTopicResponse>> {
        // The arguments are reordered on the way: pageSize moves ahead of view, then nextKey,
        // cursor and order follow. No schedulers or response handling are applied here, so the
        // caller gets the Response and must check it.
        return TopicRequest.getTopicsList(identifier, i, pageSize, view, nextKey, cursor, order)
    }

    /**
     * The cursor is sent as the partition id, and only page and identifier are passed by position.
     */
    fun loadTopicsPage(
        i: Int,
        identifier: String,
        cursor: String?
    ): Observable<Response<SpaceTopicResponse>> {
        // the page size is left to the request's default
        return TopicRequest.getSpaceTopics(i, identifier = identifier, partitionId = cursor)
    }

    fun removeTopicFromPartition(
        identifier: String,
        topicId: String,
        partitionId: String
    ): Observable<Response<Void>> {
        // The cast only retypes the Observable. Generic arguments are erased, so nothing is
        // checked at runtime at this point.
        @Suppress("UNCHECKED_CAST")
        return TopicRequest.movePartition(identifier, topicId, partitionId) as Observable<Response<Void>>
    }

    fun reportTopic(topicId: String, flag: Int): Observable<ReportResponse> {
        // The body carries the topic id, the flag value as given and an empty reason string.
        val requestBody = jsonToRequestBody(JsonObject().apply {
            addProperty("id", topicId)
            addProperty("flag", flag)
            addProperty("reason", "")
        })

        // Unlike the space-scoped calls, the response is handled with the user-center flag instead
        // of a space identifier.
        return topicApi
            .report(requestBody)
            .applySchedulers()
            .compose(handleResponse(isUserCenterApi = true))
    }

    fun checkShareState(
        identifier: String
    ): Observable<TopicShareResponse> {
        // Asks only for the topic_share state of the given space.
        return topicApi.shareState(
            identifier,
            CheckShareStateRequestBody(mutableListOf("topic_share"))
        ).applySchedulers()
            .compose(handleResponse(identifier))
    }

    fun likeTopic(
        identifier: String,
        topicId: String
    ): Observable<LikeOrUnlikeResponse> {
        // The space and topic go as call arguments, while unlikeTopic sends them in a JSON body.
        // Both calls emit the same response type.
        return topicApi.like(identifier, topicId)
            .applySchedulers()
            .compose(handleResponse(identifier))
    }

    fun unlikeTopic(
        identifier: String,
        topicId: String
    ): Observable<LikeOrUnlikeResponse> {

        val body = jsonToRequestBodyWith(JsonObject()) {
            addProperty("identifier", identifier)
            addProperty("id", topicId)
        }

        return topicApi.unlike(body)
            .applySchedulers()
            .compose(handleResponse(identifier))
    }

    fun addTopicLabel(
        identifier: String,
        topicId: String
    ): Observable<Label> {

        // Only the topic id goes in the body and the space is a separate argument, whereas
        // removeTopicLabel puts both in the body.
        val body = jsonToRequestBody(JsonObject().apply {
            addProperty("topic_id", topicId)
        })

        return topicApi.addLabel(identifier, body)
            .applySchedulers()
            .compose(handleResponse(identifier))
    }

    fun removeTopicLabel(
        identifier: String,
        topicId: String
    ): Observable<Label> {

        val body = jsonToRequestBodyWith(JsonObject()) {
            addProperty("identifier", identifier)
            addProperty("topic_id", topicId)
        }

        return topicApi.removeLabel(body)
            .applySchedulers()
            .compose(handleResponse(identifier))
    }

    fun hideTopic(
        identifier: String,
        topicId: String
    ): Observable<BaseResponse> {
        val body = jsonToRequestBody(JsonObject().apply {
            addProperty("identifier", identifier)
            addProperty("id", topicId)
        })

        // Hide, delete and unhide pass true as the second argument of handleResponse, which the
        // other space calls leave at its default.
        return topicApi.hide(body)
            .applySchedulers()
            .compose(handleResponse(identifier, true))
    }

    fun deleteTopic(
        identifier: String,
        topicId: String
    ): Observable<Void> {
        return topicApi.delete(identifier, topicId)
            .applySchedulers()
            .compose(handleResponse(identifier, true))
    }

    fun unhideTopic(
        identifier: String,
        topicId: String
    ): Observable<Void> {
        val body = jsonToRequestBodyWith(JsonObject()) {
            addProperty("identifier", identifier)
            addProperty("id", topicId)
        }
        return topicApi.unhide(body).applySchedulers().compose(handleResponse(identifier, true))
    }

    fun getTopicAttachment(
        identifier: String,
        topicId: String,
        offset: Int
    ): Observable<AttachmentFile> {
        // The offset is sent as its decimal string, so 20 becomes "20".
        return topicApi.attachment(identifier, topicId, offset.toString())
            .applySchedulers()
            .compose(handleResponse(identifier))
    }

    fun getTopicUsers(identifier: String, id: String, page: Int): Observable<AllUserResponse> {
        // The page number travels as a string entry keyed page in a query map.
        val map = HashMap<String, String>()
        map["page"] = page.toString()
        return topicApi.users(identifier, id, map)
            .applySchedulers()
            .compose(handleResponse(identifier))
    }

    fun loadPartitionTopics(
        page: Int,
        pageSize: Int,
        id: String?
    ): Observable<SpaceTopicResponse> {
        // The partition, feed, favorite and like lists give handleResponse no identifier.
        return topicApi.partitionTopics(page, pageSize, id).applySchedulers().compose(handleResponse())
    }

    fun loadFeedTopics(
        page: Int,
        pageSize: Int,
        cursor: String?
    ): Observable<SpaceTopicResponse> {
        return topicApi.feedTopics(page, pageSize, cursor).applySchedulers().compose(handleResponse())
    }

    /** The topics the member marked favorite; an empty [identifier] lists those of every space. */
    fun myFavorites(page: Int, pageSize: Int, identifier: String): Observable<SpaceTopicResponse> =
        topicApi.myFavorites(page, pageSize, identifier.ifEmpty { null }).applySchedulers().compose(handleResponse())

    /**
     * As in myFavorites, an empty identifier is sent as null, not as an empty string.
     */
    fun myLikes(page: Int, pageSize: Int, identifier: String): Observable<SpaceTopicResponse> =
        topicApi.myLikes(page, pageSize, identifier.ifEmpty { null }).applySchedulers().compose(handleResponse())
}
