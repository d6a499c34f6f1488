/*
 * Reacts to a choice in the upload options dialog. Index 0 reloads the pending upload topic and
 * republishes it. Index 1 asks for confirmation before ConfirmDropAction runs. Any other index
 * only stores its tag and closes the dialog.
 */
package com.renrorel.coterie.ui.home.coterie.area.feed

import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as string
import com.renrorel.coterie.network.bind
import com.renrorel.coterie.widget.dialog.AskDialog
import com.werb.library.action.MoreClickListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlin.jvm.internal.Ref

class UploadMenuItemClickListener(val activity: AreaFeedActivity, val ref: Ref.ObjectRef<View?>) : MoreClickListener() {

    override fun onItemClick(view: View, position: Int) {
        // Stores the chosen index as the tag of the delete view captured by
        // UploadItemClickListener, before the dialog closes.
        ref.element?.setTag(position)
        activity.listDialog.dismiss()
        when (position) {
            // The query runs on io, UploadTopicLoader runs on the main thread, and then
            // UploadTopicPublisher and PublishErrorHandler run on io.
            0 -> activity.mTopicEditorRepository.getUploadTopic(activity.coterieId)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(UploadTopicLoader(this))
                .observeOn(Schedulers.io()).subscribe(
                    UploadTopicPublisher(this), PublishErrorHandler(this)
                ).bind(activity)
            1 -> {
                activity.supportFragmentManager.run {
                    AskDialog.newInstance().apply {
                        // Qualified so that activity means this listener's AreaFeedActivity, not a
                        // member reachable through the AskDialog receiver.
                        this.title(this@UploadMenuItemClickListener.activity.string(R.string.publish_drop))
                        this.content(this@UploadMenuItemClickListener.activity.string(R.string.publish_drop_tpis))
                        this.negative(this@UploadMenuItemClickListener.activity.string(R.string.cancel))
                        this.positive(this@UploadMenuItemClickListener.activity.string(R.string.confirm),
                            ConfirmDropAction(this@UploadMenuItemClickListener)
                        )
                    }.show(this, AskDialog::class.java.simpleName)
                }
            }
        }
    }
}
