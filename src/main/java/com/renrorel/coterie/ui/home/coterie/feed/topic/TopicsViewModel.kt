/*
 * Gives the topic screens their list loaders and the like toggle on top of a TopicRepository.
 * Loaders pass straight through, adding a default page size of 25 where one is taken. toggleLike
 * posts a TopicOperationEvent on the default EventBus and fires the request. If the request fails,
 * revertLike posts the reverse event on a copy of the topic so the lists undo the change.
 * Subscriptions are tied to this ViewModel through addTo, and the nested factory builds each
 * instance with a fresh repository.
 */
package com.renrorel.coterie.ui.home.coterie.feed.topic

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.SpaceTopicResponse
import com.renrorel.coterie.extension.like
import com.renrorel.coterie.extension.showExpAndLevelDialog
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.extension.unLike
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.network.BaseViewModel2
import com.renrorel.coterie.network.addTo
import com.renrorel.coterie.ui.home.coterie.TopicOperation
import com.renrorel.coterie.ui.home.coterie.TopicOperationEvent
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.toast.PunchToast
import io.reactivex.Observable
import org.greenrobot.eventbus.EventBus
import retrofit2.Response

class TopicsViewModel(private val topicsRepository: TopicRepository) : BaseViewModel2() {

    /**
     * 获取话题列表
     */
    fun loadSpaceTopics(
        identifier: String,
        i: Int,
        labelId: String? = null,
        partitionId: String? = null,
        limit: Int = 25,
        sortKey: String?,
        tabParam: String?
    ): Observable<Response<SpaceTopicResponse>> {
        // The repository's order goes out as "order", nextKey as the partition, cursor as the
        // label and order as the tag.
        return topicsRepository.loadSpaceTopics(
            identifier,
            i,
            sortKey,
            partitionId,
            limit,
            labelId,
            tabParam
        )
    }

    /**
     * The cursor defaults to null and reaches the repository as its partition id.
     */
    fun loadTopicsPage(
        i: Int,
        identifier: String,
        cursor: String? = null
    ): Observable<Response<SpaceTopicResponse>> {
        return topicsRepository.loadTopicsPage(
            i,
            identifier,
            cursor
        )
    }


    /**
     * This is not a new LiveData but the repository's loadingState object itself, so a value set
     * through either name is seen through both.
     */
    val likeStatusLiveData = topicsRepository.loadingState
    val pendingLiveData = MutableLiveData<Boolean>()


    /**
     * 喜欢或取消喜欢
     * @param isLike true：喜欢，false：取消喜欢
     */
    fun toggleLike(identifier: String, topic: Topic, isLike: Boolean) {
        // Both branches post the event without waiting for the server. A failed request posts
        // the opposite event so the shown state goes back.
        if (isLike) {
            // Posted before the request is made, so the lists show the like at once.
            EventBus.getDefault().post(TopicOperationEvent(topic, TopicOperation.LIKE))
            topicsRepository.likeTopic(identifier, topic.id)
                .subscribe({ response ->
                    val toast = response.toast
                    // A toast in the response replaces the score toast. The exp and level dialog
                    // appears only if the top activity is an AppCompatActivity, and the handler
                    // returns either way.
                    if (toast != null) {
                        (MyApp.instance.topActivity.get() as? AppCompatActivity)
                            ?.showExpAndLevelDialog(identifier, toast)
                        return@subscribe
                    }
                    val format = MyApp.instance.stringOf(R.string.punch_like_succeed)
                    // With no score the success path ends without showing anything; otherwise the
                    // score fills the string's placeholder.
                    val sp = String.format(format, response.score ?: return@subscribe)
                    // The score's length goes to the coloring helper along with the full text and
                    // the space identifier.
                    PunchToast.showScore(CoterieTextUtils.buildColoredText(identifier, sp, response.score?.length ?: 0))
                }, {
                    // A failed like reverts with liked set to false, which posts an UN_LIKE event.
                    revertLike(identifier, topic, false)
                })
                .addTo(this)
        } else {
            // Here the request is subscribed before the event is posted. Success needs no
            // handling, and a failure posts a LIKE event.
            topicsRepository.unlikeTopic(identifier, topic.id)
                .subscribe({}, {
                    revertLike(identifier, topic, true)
                })
                .addTo(this)

            EventBus.getDefault().post(TopicOperationEvent(topic, TopicOperation.UN_LIKE))
        }
    }

    /**
     * The caller has already changed [topic] itself, so the event carries a copy set back to
     * [liked]; the lists that hold the topic take the copy's state and redraw it.
     */
    private fun revertLike(identifier: String, topic: Topic, liked: Boolean) {
        // Without a member for this space in CoterieStore nothing is posted, so a failed request
        // leaves the optimistic state on screen.
        val me = CoterieStore.getCoterie(identifier)?.me ?: return
        // The liked-members list is replaced with a new mutable copy, so like or unLike on the
        // clone edits its own list and not one it may share with topic.
        val copy = topic.clone().apply { latest_liked_members = latest_liked_members.toMutableList() }
        // The event carries the result of like or unLike on the copy, with the operation matching
        // liked.
        EventBus.getDefault().post(TopicOperationEvent(if (liked) copy.like(me) else copy.unLike(me),
            if (liked) TopicOperation.LIKE else TopicOperation.UN_LIKE))
    }

    fun loadPartitionTopics(page: Int, pageSize: Int = 25, id: String?): Observable<SpaceTopicResponse> =
        topicsRepository.loadPartitionTopics(page, pageSize, id)

    fun loadFeedTopics(page: Int, pageSize: Int = 25, cursor: String?): Observable<SpaceTopicResponse> =
        topicsRepository.loadFeedTopics(page, pageSize, cursor)

    fun myFavorites(page: Int, pageSize: Int = 25, identifier: String): Observable<SpaceTopicResponse> =
        topicsRepository.myFavorites(page, pageSize, identifier)

    fun myLike(page: Int, pageSize: Int = 25, identifier: String): Observable<SpaceTopicResponse> =
        topicsRepository.myLikes(page, pageSize, identifier)

    /**
     * Logs before the base class clears, which marks when this ViewModel is discarded.
     */
    override fun onCleared() {
        LogUtils.log("TopicsViewModel","onCleared")
        super.onCleared()
    }

    companion object {
        /**
         * Each call returns a new factory.
         */
        fun Factory() = TopicsViewModelFactory()
    }

    class TopicsViewModelFactory : ViewModelProvider.NewInstanceFactory() {
        /**
         * The modelClass is not checked. Any requested class gets a TopicsViewModel over a new
         * TopicRepository, cast unchecked to T.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return TopicsViewModel(TopicRepository()) as T
        }
    }
}
