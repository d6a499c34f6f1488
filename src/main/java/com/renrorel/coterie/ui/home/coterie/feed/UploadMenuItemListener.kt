/*
 * Handles the upload dialog option by position. Position 0 loads the coterie's pending upload
 * topic on the IO scheduler. The loaded topic first reaches UploadTopicObserver through
 * doOnSuccess, then UploadDraftSaver as the success consumer, and failures go to
 * PublishResultErrorHandler. Position 1 shows an AskDialog whose confirm button runs
 * DropConfirmCallback.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.widget.dialog.AskDialog
import com.werb.library.action.MoreClickListener
import io.reactivex.schedulers.Schedulers
import kotlin.jvm.internal.Ref

class UploadMenuItemListener(val itemClick: UploadItemClickListener,
                             val ref: Ref.ObjectRef<View?>) : MoreClickListener() {
  override fun onItemClick(view: View, position: Int) {
    val fragment = itemClick.fragment
    // The chosen position becomes the tag of the referenced view only when the reference is set.
    ref.element?.tag = position
    fragment.listDialog().dismiss()
    // Any other position, such as the divider, line or cancel entry, only dismisses the dialog.
    when (position) {
      0 -> {
        val disposable = fragment.mTopicEditorRepository
            .getUploadTopic(fragment.coterieId())
            .subscribeOn(Schedulers.io())
            .doOnSuccess(UploadTopicObserver(this))
            .subscribe(UploadDraftSaver(this), PublishResultErrorHandler)
        RequestHelper.bindLifecycle(disposable, fragment)
      }
      1 -> {
        val childFragmentManager = fragment.childFragmentManager
        AskDialog.newInstance().apply {
          title(stringOf(R.string.publish_drop))
          content(stringOf(R.string.publish_drop_tpis))
          negative(stringOf(R.string.cancel))
          positive(stringOf(R.string.confirm), DropConfirmCallback(this@UploadMenuItemListener))
          show(childFragmentManager, AskDialog::class.java.simpleName)
        }
      }
    }
  }
}
