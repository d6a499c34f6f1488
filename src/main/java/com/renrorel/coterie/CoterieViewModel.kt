/*
 * Exposes coterie list, detail, topic and group-join state to the UI by passing through LiveData
 * owned by four repositories, so observers see whatever those repositories post. Each action
 * method forwards to one repository. Returned streams are handed to trySubscribe or
 * bindCompositeDisposable with this view model as the argument. Only avatarLiveData is created
 * here rather than taken from a repository.
 */
package com.renrorel.coterie

import androidx.lifecycle.MutableLiveData
import com.renrorel.coterie.api.response.SpaceListResponse
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.network.BaseViewModel2
import com.renrorel.coterie.network.bindCompositeDisposable
import com.renrorel.coterie.network.trySubscribe
import com.renrorel.coterie.ui.home.coterie.feed.topic.TopicRepository
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.repository.CoterieFeedRepository
import com.renrorel.coterie.ui.im.viewmodel.repository.ChatRepository
import com.renrorel.coterie.utils.LogUtils

class CoterieViewModel : BaseViewModel2() {

    /**
     * The coterie repository backs most fields below, so refresh, load, reorder and delete results
     * all arrive through its LiveData.
     */
    private val newHomeRepository = CoterieRepository()
    private val feedRepository = CoterieFeedRepository()
    private val chatRepository = ChatRepository()
    private val topicRepository = TopicRepository()

    // 圈子列表是否在刷新
    val refreshingLiveData = newHomeRepository.refreshingLiveData

    // 圈子详情
    val coterieLiveData = newHomeRepository.coterieLiveData

    val successLiveData = newHomeRepository.successLiveData
    val failureLiveData = newHomeRepository.failureLiveData

    // 话题详情
    val topicLiveData: MutableLiveData<Topic> = topicRepository.topicLiveData

    val coterieListLiveData = newHomeRepository.coterieListLiveData

    val dismissLiveData = newHomeRepository.dismissLiveData

    /**
     * Created by this view model itself, and nothing in this class posts to it.
     */
    val avatarLiveData = MutableLiveData<ByteArray>()

    // 审核加群
    val applyGroupChatVerifyLiveData = chatRepository.applyVerifyRequest

    /**
     * 加载本地的圈子数据
     */
    fun refreshCoteries() {
        newHomeRepository.getCoterieFormLocal().trySubscribe(this)
    }

    /**
     * 加载网络圈子数据
     */
    fun loadCoteries(page: Int) {
        // Offline, the network call is skipped and an empty list response is saved for the page
        // instead. Observers therefore still get a result for that page rather than waiting.
        if (LogUtils.isNetworkAvailable()) {
            newHomeRepository.getCoterieFromNet(page).trySubscribe(this)
        } else {
            newHomeRepository.saveCoterieList(page, SpaceListResponse(ArrayList()))
        }
    }

    fun reorderCoteries(coterieIds: ArrayList<String>) {
        newHomeRepository.reorderCoterie(coterieIds).trySubscribe(this)
    }

    /**
     * 同步各圈最新信息
     */
    fun syncCoteries() = newHomeRepository.getSyncCoteries()?.trySubscribe(this)

    /**
     * 审核加群
     */
    fun applyGroupChat(identifier: String, chatAssistantId: String, applyStatus: Int) {
        // The safe call binds nothing when the repository returns no stream. The outcome is
        // observed through applyGroupChatVerifyLiveData.
        chatRepository.applyGroupChatVerify(
            identifier,
            chatAssistantId,
            applyStatus
        )?.bindCompositeDisposable(this)
    }

    /**
     * 保存圈子状态
     */
    fun updateCoterieState(coterie: Coterie, shouldPin: Boolean = false) {
        // Callers that omit shouldPin pass false.
        newHomeRepository.saveCoterieState(coterie, shouldPin)
    }

    fun deleteCoteries(deleteCoteries: List<Coterie>) {
        newHomeRepository.deleteCoteries(deleteCoteries)
    }

    fun updateCoterie(coterie: Coterie?) {
        newHomeRepository.updateCoterie(coterie)
    }

    /**
     * 重新加载圈子列表
     */
    fun reloadCoteries() {
        newHomeRepository.reloadCoteries()
    }

    /**
     * 更新圈子的 index
     */
    fun updateCoterieOrder(fromIndex: Int, toIndex: Int) {
        newHomeRepository.updateCoterieOrder(fromIndex, toIndex)
    }

}
