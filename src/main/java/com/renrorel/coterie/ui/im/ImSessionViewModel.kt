/*
 * Exposes notification and conversation state for the messaging screens by handing out LiveData
 * held by the ImNotificationRepository singleton. Because of this, every instance of this view
 * model observes the same values. The methods only start repository work: each stream is passed to
 * RequestHelper.bind together with this view model. Results arrive through the shared LiveData,
 * not as return values.
 */
package com.renrorel.coterie.ui.im

import androidx.lifecycle.MutableLiveData
import com.renrorel.coterie.im.presentation.business.AuthManager
import com.renrorel.coterie.network.BaseViewModel2
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.ui.home.coterie.notices.CoterieCacheInfo
import com.renrorel.coterie.ui.im.viewmodel.repository.ImNotificationRepository
import java.util.concurrent.ConcurrentHashMap

class ImSessionViewModel : BaseViewModel2() {
    val cacheInfo: MutableLiveData<ConcurrentHashMap<String, CoterieCacheInfo>> =
        ImNotificationRepository.instance.getCacheLiveData()
    /**
     * Returns the same object as cacheInfo, not a copy.
     */
    val coterieCacheInfo get() = cacheInfo
    val refreshing: MutableLiveData<Boolean> = ImNotificationRepository.instance.getLoadingLiveData()
    val unreadCount: MutableLiveData<Int> = ImNotificationRepository.instance.getOwnNotificationCountLiveData()
    /** Changes with the own unread count, which the total count shown includes. */
    val cacheChanged get() = unreadCount
    /**
     * Backed by the repository's initialized flag.
     */
    val hasUnread: MutableLiveData<Boolean> = ImNotificationRepository.instance.getInitializedLiveData()

    fun fetchAll() {
        RequestHelper.bind(
            ImNotificationRepository.instance.subscribeConversationsAndNotifications(),
            this
        )
    }

    fun clearSession(sessionId: String) {
        ImNotificationRepository.instance.fetchPendingLastMessages(sessionId)
    }

    fun clearAll() {
        ImNotificationRepository.instance.refreshUnreadCount()
    }

    /** The space's notices; the conversations are loaded first when the list has none yet. */
    fun loadConversation(identifier: String) {
        // For example, the first call with no cache while logged in starts fetchAll and then the
        // aggregation. Later calls start the aggregation alone. The aggregation does not wait for
        // fetchAll to finish.
        if (cacheInfo.value == null && AuthManager.isLoggedIn()) fetchAll()
        RequestHelper.bind(
            ImNotificationRepository.instance.aggregateNotifications(identifier),
            this
        )
    }
}
