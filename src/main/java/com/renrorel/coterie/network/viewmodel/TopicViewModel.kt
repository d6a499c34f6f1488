/*
 * Sends topic requests through a TopicRepository as RxJava subscriptions and passes each result to
 * a caller-supplied callback. Every method follows one path: call one repository method, subscribe
 * with a success or completion handler, then hand the returned Disposable and this view model to
 * RequestHelper.addDisposable. The repository is created once per view model and is its only
 * state. Callbacks never run when a request errors.
 */
package com.renrorel.coterie.network.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.api.response.AllUserResponse
import com.renrorel.coterie.api.response.TopicShareResponse
import com.renrorel.coterie.model.AttachmentFile
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.BaseViewModel2
import com.renrorel.coterie.ui.home.coterie.feed.topic.TopicRepository

class TopicViewModel : BaseViewModel2() {
    private val topicsRepository = TopicRepository()

    /**
     * Ignores modelClass and always builds a new TopicViewModel, cast to T without a check.
     */
    class Factory : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return TopicViewModel() as T
        }
    }

    fun setEssence(
        identifier: String,
        topicId: String,
        block: (result: Label) -> Unit
    ) {
        // The Label emitted by addTopicLabel goes to block unchanged.
        RequestHelper.addDisposable(topicsRepository.addTopicLabel(identifier, topicId)
            .subscribe({ res ->
                block(res)
            }, { error ->
            }), this)
    }

    fun cancelEssence(
        identifier: String,
        topicId: String,
        block: (result: Label) -> Unit
    ) {
        // Same flow as setEssence, but through removeTopicLabel.
        RequestHelper.addDisposable(topicsRepository.removeTopicLabel(identifier, topicId)
            .subscribe({ res ->
                block(res)
            }, { error ->
            }), this)
    }

    fun deleteTopic(identifier: String, topicId: String, block: () -> Unit) {
        RequestHelper.addDisposable(
            topicsRepository.hideTopic(identifier, topicId)
                .subscribe({ res ->

                }, { error ->

                }, {
                    // block sits in the completion handler, so it runs once after hideTopic
                    // completes, not for each emitted value.
                    block()
                }), this
        )
    }

    /**
     * Sends the repository's deleteTopic request; as in deleteTopic, block runs only on
     * completion.
     */
    fun favoriteTopic(identifier: String, topicId: String, block: () -> Unit) {
        RequestHelper.addDisposable(
            topicsRepository.deleteTopic(identifier, topicId)
                .subscribe({ res ->

                }, { error ->

                }, {
                    block()
                }), this
        )
    }

    /**
     * Sends unhideTopic and calls block on completion.
     */
    fun unfavoriteTopic(identifier: String, topicId: String, block: () -> Unit) {
        RequestHelper.addDisposable(
            topicsRepository.unhideTopic(identifier, topicId)
                .subscribe({ res ->

                }, { error ->

                }, {
                    block()
                }), this
        )
    }

    /**
     * 下载文件
     */
    fun loadTopicFile(identifier: String, topicId: String, index: Int, block: (result: AttachmentFile) -> Unit) {
        // index is passed through as is to choose which attachment getTopicAttachment fetches.
        RequestHelper.addDisposable(topicsRepository.getTopicAttachment(identifier, topicId, index)
            .subscribe({ res ->
                block(res)
            }, { error ->
            }), this)
    }

    /**
     * page goes straight to getTopicUsers, so the caller tracks paging.
     */
    fun loadTopicList(identifier: String, topicId: String, page: Int, block: (AllUserResponse) -> Unit) {
        RequestHelper.addDisposable(topicsRepository.getTopicUsers(identifier, topicId, page)
            .subscribe({ res ->
                block(res)
            }, { error ->

            }), this)
    }

    /**
     * Unlike the other requests, this one takes no identifier, only topicId and the report type.
     */
    fun reportTopic(topicId: String, type: Int, block: () -> Unit) {
        RequestHelper.addDisposable(
            topicsRepository.reportTopic(topicId, type)
                .subscribe({
                }, { error ->
                }, {
                    block()
                }), this
        )
    }


    /**
     * Needs only identifier, and block receives the TopicShareResponse from checkShareState.
     */
    fun checkTopicShare(identifier: String, block: (TopicShareResponse) -> Unit) {
        RequestHelper.addDisposable(topicsRepository.checkShareState(identifier).subscribe({ result ->
            block(result)
        }, { error ->

        }), this)
    }
}
