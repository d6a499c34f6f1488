/*
 * Holds the tip screen's state and sends tips on topics or comments through FeedRepository. The
 * submitting flag is the repository's LiveData, while tipAmount belongs to this model alone. Both
 * submit methods return the repository's Disposable for the caller to keep or dispose.
 */
package com.renrorel.coterie.ui.home.coterie.feed.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.renrorel.coterie.model.CommentReply
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.repository.FeedRepository

import io.reactivex.disposables.Disposable

class TipViewModel : ViewModel() {

    private val tipRepository = FeedRepository()

    //送小费状态
    val submitting: MutableLiveData<Boolean> = tipRepository.submitting

    // 小费金额
    val tipAmount: MutableLiveData<String> = MutableLiveData()

    fun submitTopicTip(
        identifier: String,
        topic: Topic,
        token: String,
        currency: String,
        identifierId: String?,
        file: FileData?
    ): Disposable {
        return tipRepository.addTip(identifier, topic, token, currency, identifierId, file)
    }

    //给评论送小费
    fun submitReplyTip(
        identifier: String,
        comment: CommentReply,
        token: String,
        currency: String,
        identifierId: String?,
        file: FileData?
    ): Disposable {
        return tipRepository.addReply(identifier, comment, token, currency, identifierId, file)
    }

    fun setTipAmount(otherTipAmount: String) {
        tipAmount.value = otherTipAmount
    }

    fun setSubmitting(submit: Boolean) {
        submitting.value = submit
    }

    /**
     * On clear, submitting goes back to false and the amount to "0"; setting value needs the main
     * thread, where onCleared normally runs.
     */
    override fun onCleared() {
        super.onCleared()
        submitting.value = false
        tipAmount.value = "0"
    }
}
