package com.renrorel.coterie.ui.home.coterie.feed

import com.renrorel.coterie.extension.hasUploadProgress
import com.renrorel.coterie.network.RequestHelper
import io.reactivex.schedulers.Schedulers

/**
 * The confirm action of the drop dialog: the upload card leaves the feed and the pending upload
 * record of this space is deleted.
 */
class DropConfirmCallback(private val menu: UploadMenuItemListener) : () -> Unit {
  override fun invoke() {
    val fragment = menu.itemClick.fragment
    val index = fragment.uploadAdapter().hasUploadProgress()
    if (index != -1) fragment.uploadAdapter().b(index)
    val repository = fragment.mTopicEditorRepository
    val disposable = repository.getUploadTopic(fragment.coterieId())
        .subscribeOn(Schedulers.io())
        .subscribe({ repository.deleteUploadTopic(it) }, NoOpErrorHandler)
    RequestHelper.bindLifecycle(disposable, fragment)
  }
}
