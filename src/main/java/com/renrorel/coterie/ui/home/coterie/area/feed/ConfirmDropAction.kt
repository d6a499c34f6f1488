package com.renrorel.coterie.ui.home.coterie.area.feed

import com.renrorel.coterie.extension.hasUploadProgress
import com.renrorel.coterie.network.bind
import io.reactivex.schedulers.Schedulers

/**
 * The confirm action of the drop dialog: the upload card leaves the area feed and the pending
 * upload record of this space is deleted.
 */
class ConfirmDropAction(private val menu: UploadMenuItemClickListener) : () -> Unit {
    override fun invoke() {
        menu.activity.run {
            val index = adapter.hasUploadProgress()
            if (index != -1) adapter.b(index)
            mTopicEditorRepository.getUploadTopic(coterieId)
                .subscribeOn(Schedulers.io())
                .subscribe({ mTopicEditorRepository.deleteUploadTopic(it) }, ErrorIgnoringConsumer)
                .bind(this)
        }
    }
}
