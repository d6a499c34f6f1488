/*
 * Handles taps on a custom chat message card by acting on the first non-null payload in a fixed
 * order: shared group chat, vip card, live, course, goods, then shared topic or vote. The group
 * chat path requests chat info through IMApi and hands the result to ChatInfoJoinConsumer. Every
 * other path gets the activity-scoped CoterieFeedViewModel and calls enterCoterie with a coterie
 * identifier and an opener built from the payload. Apart from the already-joined toast, nothing
 * happens when the host is not an AppCompatActivity.
 */
package com.renrorel.coterie.ui.im.holder

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as asString
import com.renrorel.coterie.ui.im.holder.CustomMessageHolder.ViewCustomMessageClickListener.ChatInfoJoinConsumer
import com.renrorel.coterie.ui.im.holder.CustomMessageHolder.ViewCustomMessageClickListener.CoterieDetailOpener
import com.renrorel.coterie.ui.im.holder.CustomMessageHolder.ViewCustomMessageClickListener.CourseOpener
import com.renrorel.coterie.ui.im.holder.CustomMessageHolder.ViewCustomMessageClickListener.ErrorIgnoringConsumer
import com.renrorel.coterie.ui.im.holder.CustomMessageHolder.ViewCustomMessageClickListener.GoodsOpener
import com.renrorel.coterie.ui.im.holder.CustomMessageHolder.ViewCustomMessageClickListener.LiveRoomOpener
import com.renrorel.coterie.ui.im.holder.CustomMessageHolder.ViewCustomMessageClickListener.TopicOpener
import com.renrorel.coterie.im.presentation.model.ViewCustomMessage
import com.renrorel.coterie.network.applySchedulers
import com.renrorel.coterie.network.bind
import com.renrorel.coterie.network.req.IMApi
import com.renrorel.coterie.network.requestTransformer
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.CoterieFeedViewModel
import com.renrorel.coterie.ui.im.event.JoinChat
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils

internal class ViewCustomMessageClickListener(
    private val holder: CustomMessageHolder,
    private val message: ViewCustomMessage
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val context = holder.itemView.context

        // Order decides priority: a message with both live and goods takes the live branch. A
        // matched branch that then finds a null identifier, such as a vip card without a circle
        // identifier, does nothing and does not fall through to later branches.
        when {
            message.sharedPublicGroupChat != null -> {
                LogUtils.log("tid = ${message.id} data.sharedChat?.tid = ${message.sharedPublicGroupChat?.tid}")
                // When the message's own id equals the shared chat's tid, a toast is shown and no
                // request is sent.
                if (message.id == message.sharedPublicGroupChat?.tid) {
                    ToastUtils.show(R.string.already_join_chat.asString())
                    return
                }

                // A non-null manager implies an AppCompatActivity, which is a FragmentActivity, so
                // the unchecked cast passed to bind below succeeds.
                val fragmentManager = (holder.context as? AppCompatActivity)?.supportFragmentManager
                if (fragmentManager != null) {
                    // A successful result goes to ChatInfoJoinConsumer with the holder and
                    // fragment manager, and errors go to ErrorIgnoringConsumer.
                    val bind = IMApi.api.oneChatInfo(
                        JoinChat(
                            chatId = message.sharedPublicGroupChat?.chatId ?: "",
                            identifier = message.sharedPublicGroupChat?.circleIdentifier ?: ""
                        )
                    ).applySchedulers()
                        .compose(requestTransformer())
                        .subscribe(ChatInfoJoinConsumer(holder, fragmentManager), ErrorIgnoringConsumer)
                    bind.bind(holder.context as FragmentActivity)
                }
            }
            message.vipCard != null -> {
                message.vipCard?.circle?.identifier?.let {
                    (holder.context as? AppCompatActivity)?.let { activity ->
                        val viewModel = ViewModelProvider(activity).get(CoterieFeedViewModel::class.java)
                        // ViewModelProvider(activity) yields the same CoterieFeedViewModel for
                        // every branch within one activity; here the coterie is the one named by
                        // the card's circle identifier.
                        viewModel.enterCoterie(it, CoterieDetailOpener(activity, holder, it))
                    }
                }
            }
            message.live != null -> {
                message.live?.let { live ->
                    val coterieIdentifier = live.circleIdentifier
                    (context as? AppCompatActivity)?.let { activity ->
                        val viewModel = ViewModelProvider(activity).get(CoterieFeedViewModel::class.java)
                        // Live rooms use the live's circleIdentifier and also pass the raw context
                        // to the opener besides the activity.
                        viewModel.enterCoterie(coterieIdentifier, LiveRoomOpener(activity, coterieIdentifier, live, holder, context))
                    }
                }
            }

            message.course != null -> {
                message.course?.let { course ->
                    val courseIden = course.identifier
                    (context as? AppCompatActivity)?.let { activity ->
                        val viewModel = ViewModelProvider(activity).get(CoterieFeedViewModel::class.java)
                        // Courses are entered by the course's own identifier, not by a circle
                        // identifier.
                        viewModel.enterCoterie(courseIden, CourseOpener(activity, courseIden, course))
                    }
                }
            }
            message.goods != null -> {
                message.goods?.let { goods ->
                    val coterieIdentifier = goods.circleIdentifier
                    (holder.context as? AppCompatActivity)?.let { activity ->
                        val viewModel = ViewModelProvider(activity).get(CoterieFeedViewModel::class.java)
                        viewModel.enterCoterie(coterieIdentifier, GoodsOpener(coterieIdentifier, goods, holder))
                    }
                }

            }
            else -> {
                // shared topic or vote: both open a topic inside the coterie
                (message.sharedTopic?.circle?.identifier ?: message.vote?.circleIdentifier)?.let {c ->
                    val topic = message.sharedTopic?.topic
                    // The coterie comes from the shared topic's circle first, else from the vote.
                    // For a vote in circle "c1" with topicID "t9" and no shared topic, TopicOpener
                    // gets a null topic, "c1" and "t9".
                    val tid = message.vote?.topicID
                    // At least one target must exist, either a shared topic object or a non-empty
                    // vote topicID; otherwise the tap is ignored.
                    if (topic != null || tid.isNullOrEmpty().not()) {
                        val activity = context as? AppCompatActivity
                        if (activity != null) {
                            val viewModel = ViewModelProvider(activity).get(CoterieFeedViewModel::class.java)
                            viewModel.enterCoterie(c, TopicOpener(holder, activity, topic, c, tid))
                        }
                    }
                }
            }
        }
    }
}
