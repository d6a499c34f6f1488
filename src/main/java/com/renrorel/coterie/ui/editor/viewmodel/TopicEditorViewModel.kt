/*
 * Forwards topic loading and draft reads and writes from the topic editor UI to its own
 * TopicEditorRepository. getTopic and getDraftNote hand out that repository's LiveData. The
 * repository fills them when loadTopic or loadDraftNote delivers a result. saveDraftTopic,
 * saveDraftNote and deleteDraftNote run the DAO on the calling thread, while getUploadTopic
 * returns a Single that the caller subscribes to.
 */
package com.renrorel.coterie.ui.editor.viewmodel

import androidx.lifecycle.MutableLiveData

import com.renrorel.coterie.network.BaseViewModel2 as BaseViewModel
import com.renrorel.coterie.db.DraftNote
import com.renrorel.coterie.db.DraftTopic
import com.renrorel.coterie.db.UploadTopic

import io.reactivex.disposables.Disposable
import io.reactivex.Single as z

class TopicEditorViewModel : BaseViewModel() {

    private val repository = TopicEditorRepository()
    private val topicLive = repository.topicLive
    private val draftTopicLive = repository.draftTopicLive
    private val draftNoteLive = repository.draftNoteLive

    /**
     * Returns the repository's MutableLiveData itself, so callers can also set its value.
     */
    fun getTopic() = topicLive

    fun getDraftNote(): MutableLiveData<DraftNote> = draftNoteLive

    /**
     * 加载原话题
     *
     * @param identifier     小组ID
     * @param topicID        话题ID
     */
    fun loadTopic(
        identifier: String,
        topicID: String,
        refresh: Boolean = false,
        forceRefresh: Boolean = false
    ): Disposable {
        // refresh and forceRefresh default to false here. The returned Disposable belongs to the
        // caller.
        return repository.loadTopic(identifier, topicID, refresh, forceRefresh)
    }

    /**
     * 创建之前需要获取保存的话题的信息
     */
    fun getUploadTopic(groupId: String): z<UploadTopic> {
        return repository.getUploadTopic(groupId)
    }

    /**
     * 保存话题草稿
     */
    fun saveDraftTopic(draftTopic: DraftTopic) {
        // The insert runs on whatever thread calls this.
        repository.saveDraftTopic(draftTopic)
    }

    /**
     * 在话题页面显示手记的草稿
     *
     * @param activityId
     * @return Disposable
     */
    fun loadDraftNote(activityId: String): Disposable {
        return repository.loadDraftNote(activityId)
    }

    /**
     * 手记草稿保存
     *
     * @param draftNote
     */
    fun saveDraftNote(draftNote: DraftNote) {
        repository.saveDraftNote(draftNote)
    }

    /**
     * 删除手记草稿
     *
     * @param draftNote
     */
    fun deleteDraftNote(draftNote: DraftNote) {
        // Deletes every stored note draft matching draftNote.activityId.
        repository.deleteDraftNote(draftNote)
    }
}
