package com.renrorel.coterie.widget.share

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.showExpAndLevelDialog
import com.renrorel.coterie.im.presentation.model.ViewConversation
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.TopicType
import com.renrorel.coterie.network.handleResponse
import com.renrorel.coterie.network.requestTransform
import com.renrorel.coterie.network.req.TopicRequest
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.NewToast

class ShareToXActivity {

    inner class CoterieClickListener : com.werb.library.a.a_2() {

        override fun a(view: View, position: Int) {
            super.a(view, position)
            (adapter.a()[position] as? Coterie)?.apply {
                this@ShareToXActivity.coterieViewModel.loadCoterieDetail(identifier) {
                    openEditorFor(this)
                }
            }
        }
    }

    class TimestampComparator<T> : Comparator<T> {
        /**
         * Operands are swapped, so larger timestamps sort first; items that are not
         * ViewConversation throw ClassCastException.
         */
        override fun compare(o1: T, o2: T): Int = (o2 as ViewConversation).timestamp.compareTo((o1 as ViewConversation).timestamp)
    }

    class TopComparator<T> : Comparator<T> {
        /**
         * Operands are swapped, so larger top values sort first.
         */
        override fun compare(o1: T, o2: T): Int = (o2 as ViewConversation).top.compareTo((o1 as ViewConversation).top)
    }

    class TopDescComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int = (o2 as ViewConversation).top.compareTo((o1 as ViewConversation).top)
    }

    class TimestampDescComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int = (o2 as ViewConversation).timestamp.compareTo((o1 as ViewConversation).timestamp)
    }

    inner class SharedTopicObserver : Observer<Boolean> {
        override fun onChanged(shared: Boolean?) {
            val topic = shareTopic
            // Uses the topic's circle first, then the vote's circle.
            val circleId = topic?.circle?.identifier ?: shareVote?.circleIdentifier ?: ""
            val request = topic?.let {
                // Check-in notes go through the reshare request; other topics and votes use the
                // share request.
                if (it.topic.topic_type == TopicType.CHECK_IN_NOTE.type) {
                    TopicRequest.reshareTopicNote(it.circle.identifier, it.topic.id)
                } else {
                    TopicRequest.shareTopicNote(it.circle.identifier, it.topic.id)
                }
            } ?: shareVote?.let {
                TopicRequest.shareTopicNote(it.circleIdentifier, it.topicID)
            }

            // The activity finishes before the delayed block runs, so that block must not touch
            // this activity's views.
            finish()
            Handler().postDelayed({
                ToastUtils.show(this@ShareToXActivity, getStringRes(R.string.s_shared_success))
                // When there is neither a topic nor a vote, the request is null: the success toast
                // still shows, but nothing is sent.
                request?.compose(handleResponse())?.compose(requestTransform(showErrorToast = true, showLoading = false))?.subscribe({
                    it.toast?.let {
                        Handler(Looper.getMainLooper()).postDelayed({
                            // The level dialog goes to whichever activity is on top, because this
                            // one has already finished. Non-AppCompat activities are skipped.
                            MyApp.instance.topActivity.get()?.let { topActivity ->
                                if (topActivity is AppCompatActivity) {
                                    topActivity.showExpAndLevelDialog(circleId, it)
                                }
                            }
                        }, NewToast.show() + NewToast.getDisplayDuration())
                    }

                }, { })
            }, 150)
        }
    }
}
