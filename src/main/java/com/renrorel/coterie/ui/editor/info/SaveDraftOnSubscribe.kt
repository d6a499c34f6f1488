/*
 * Completable source that removes the given draft through the presenter's repository and then
 * completes. It runs on whatever scheduler the caller subscribes it on.
 */
package com.renrorel.coterie.ui.editor.info

import com.renrorel.coterie.db.DraftTopic

import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe

internal class SaveDraftOnSubscribe(private val draftTopic: DraftTopic, private val presenter: TopicEditorPresenter) :
        CompletableOnSubscribe {
    override fun subscribe(it: CompletableEmitter) {
        presenter.mTopicEditorRepository.removeDraftTopic(draftTopic)
        it.onComplete()
    }
}
