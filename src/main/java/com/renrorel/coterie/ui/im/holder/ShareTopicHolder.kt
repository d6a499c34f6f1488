package com.renrorel.coterie.ui.im.holder

import android.app.Activity
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as getString
import com.renrorel.coterie.im.presentation.dispatch.TextTypeHolder
import com.renrorel.coterie.im.presentation.model.ViewCustomMessage
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.RequestHelper.bindLifecycle
import com.renrorel.coterie.network.req.ImRequests
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.CoterieFeedViewModel
import com.renrorel.coterie.ui.im.event.JoinChat
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.dialog.AskDialog
import org.greenrobot.eventbus.EventBus

class ShareTopicHolder {
    class JoinChatClickListener(
        val holder: ShareTopicHolder,
        val message: ViewCustomMessage
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            // The coterie identifier comes from whichever shared payload the message carries
            val identifier = message.sharedTopic?.circle?.identifier
                ?: message.sharedPublicGroupChat?.circleIdentifier
                ?: message.vipCard?.circle?.identifier
                ?: message.vote?.circleIdentifier
                ?: message.live?.circleIdentifier
                ?: message.course?.identifier
                ?: message.goods?.circleIdentifier

            // When no payload carries a coterie identifier, the click does nothing, even if a
            // shared chat, live, course or goods payload is present.
            identifier ?: return

            // The shared-chat branch is checked first, so it takes precedence over the VIP card,
            // live, course, goods and topic branches.
            val sharedChat = message.sharedPublicGroupChat
            if (sharedChat != null) {
                LogUtils.log("conversation.id = ${message.id} data.sharedChat?.tid = ${message.sharedPublicGroupChat?.tid}")
                // A message whose id equals the shared chat's tid means the user is already in
                // that chat: show a toast and send no join request.
                if (message.id == message.sharedPublicGroupChat?.tid) {
                    ToastUtils.show(getString(R.string.already_join_chat))
                    return
                }
                val activity = holder.context as? AppCompatActivity ?: return

                val fragmentManager = activity.supportFragmentManager

                // Missing chat or circle ids are sent as empty strings. The call shows a loading
                // indicator, ignores errors and is bound to the activity's lifecycle.
                RequestHelper.applySchedulers(
                    ImRequests.getImApi().selectOneChat(
                        JoinChat(
                            chatId = message.sharedPublicGroupChat?.chatId ?: "",
                            circleId = message.sharedPublicGroupChat?.circleIdentifier ?: ""
                        )
                    )
                )
                    .compose(RequestHelper.loadingTransformer())
                    .subscribe(ChatInfoConsumer(this, fragmentManager), ThrowableIgnoreConsumer())
                    .bindLifecycle(holder.context as FragmentActivity)
                return
            }

            val vipCircleIdentifier = message.vipCard?.circle?.identifier
            // A VIP card without a circle identifier stops here rather than falling through to the
            // topic branch.
            if (message.vipCard != null) {
                if (vipCircleIdentifier == null) {
                    return
                }
                (holder.context as? Activity)?.also {
                    holder.coterieViewModel.enterCoterie(
                        vipCircleIdentifier,
                        MemberOrPreviewCallback(it, this, vipCircleIdentifier)
                    )
                }
                return
            }

            val live = message.live
            if (live != null) {
                val circleId = live.circleIdentifier
                (holder.context as? Activity)?.also {
                    holder.coterieViewModel.enterCoterie(
                        circleId,
                        LiveRoomOpener(it, circleId, live, this)
                    )
                }
                return
            }

            val course = message.course
            if (course != null) {
                // This uses a CoterieFeedViewModel scoped to the activity, not
                // holder.coterieViewModel, and needs an AppCompatActivity.
                val circleId = course.identifier
                (holder.context as? AppCompatActivity)?.also { act ->
                    ViewModelProvider(act).get(CoterieFeedViewModel::class.java)
                        .enterCoterie(circleId, CourseOpener(act, circleId, course))
                }
                return
            }

            val goods = message.goods
            goods?.also {
                val circleId = it.circleIdentifier
                // Goods open only from an Activity context, but the handler returns here either
                // way.
                when (holder.context) {
                    is Activity -> holder.coterieViewModel.enterCoterie(
                        circleId, GoodsOpener(circleId, it, this)
                    )
                }
                return
            }

            val topic = message.sharedTopic?.topic
            val topicID = message.vote?.topicID

            // Opening a topic needs either the shared topic object or a non-empty vote topic ID.
            if (topic == null && topicID.isNullOrEmpty()) {
                return
            }

            when (holder.context) {
                is Activity ->
                    holder.coterieViewModel.enterCoterie(
                        identifier,
                        TopicOpener(this, topic, identifier, topicID)
                    )
            }
        }
    }

    class ResendClickListener(
        private val holder: ShareTopicHolder,
        private val message: ViewCustomMessage
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            val supportFragmentManager =
                (holder.itemView.context as? AppCompatActivity)?.supportFragmentManager ?: return
            val dialog = AskDialog.newInstance()
            dialog.content(getString(R.string.im_resend_message))
            dialog.positive(getString(R.string.im_resend)) {
                // Confirming reposts the same message on the default EventBus, wrapped with empty
                // text.
                EventBus.getDefault().post(TextTypeHolder("", message))
            }
            dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
        }
    }

}
