/*
 * Handles clicks on child views of topic feed rows and picks the action by the view's id. It can
 * open a profile, start the comment flow, show the more menu, like or unlike a topic, or open the
 * tip dialog. It reads the activity, coterie and adapter from the shared TopicFeedHelper, and the
 * comment branch calls back into that helper. Likes and unlikes are optimistic: the row is redrawn
 * and a TopicOperationEvent is posted before the request is sent, and a failed request applies the
 * opposite change and posts the opposite event.
 */
package com.renrorel.coterie.ui.home.coterie.feed.topic

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.like
import com.renrorel.coterie.extension.showExpAndLevelDialog
import com.renrorel.coterie.extension.more as showMoreMenu
import com.renrorel.coterie.extension.stringOf as string
import com.renrorel.coterie.extension.unLike
import com.renrorel.coterie.model.Partition
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.req.TopicRequest
import com.renrorel.coterie.ui.common.ProfileActivity
import com.renrorel.coterie.ui.home.coterie.TopicOperation
import com.renrorel.coterie.ui.home.coterie.TopicOperationEvent
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.dialog.ToTaDialog
import com.renrorel.coterie.widget.toast.PunchToast
import com.werb.library.action.MoreClickListener
import org.greenrobot.eventbus.EventBus

/**
 * Every branch reads feedHelper's activity, coterie or adapter. TopicFeedHelper builds one
 * instance in its init and hands it out through getItemClickHandler.
 */
class ItemClickHandler(private val feedHelper: TopicFeedHelper) : MoreClickListener() {

    override fun onItemClick(view: View, position: Int) {
        when (view.id) {
            R.id.avatar -> {
                // This cast is hard, so an avatar without a UserInfo tag throws
                // ClassCastException. The partition tag is optional, and a missing or wrong-typed
                // value becomes null.
                val userInfo = view.getTag(R.id.tag_profile_user_icon) as UserInfo
                val partition = view.getTag(R.id.tag_profile_user_partition) as? Partition?
                LogUtils.log("avatar partition = " + partition)
                ProfileActivity.start(feedHelper.activity, feedHelper.coterie.identifier, userInfo, partition)
            }

            R.id.commentActionLayout -> {
                // Nothing happens when LogUtils blocks interaction for this activity. Otherwise a
                // null or non-Topic tag is passed on as null, and checkCommentPermission then
                // shows nothing for it.
                if (LogUtils.shouldBlockInteraction(feedHelper.activity)) return
                val topic = view.tag as? Topic
                feedHelper.checkCommentPermission(topic)
            }

            R.id.moreTopic -> {
                val topic = view.tag as Topic
                topic.showMoreMenu(feedHelper.activity, feedHelper.coterie)
            }

            R.id.likeImageLayout -> {
                if (LogUtils.shouldBlockLike(feedHelper.activity)) return
                val topic = view.tag as Topic
                // The current user comes from the stored coterie looked up by identifier, not from
                // feedHelper.coterie. With no stored coterie or no me, the click is ignored.
                val coterie = CoterieStore.getCoterie(feedHelper.coterie.identifier) ?: return
                val me = coterie.me ?: return
                if (!topic.liked) {
                    // The value returned by topic.like(me) becomes the notifyItemChanged payload,
                    // so the adapter can rebind the row partially instead of fully.
                    feedHelper.adapter.notifyItemChanged(position, topic.like(me))

                    val topicOperation = TopicOperationEvent(topic, TopicOperation.LIKE)
                    // The event's text carries the coterie identifier, so receivers can tell which
                    // coterie the change belongs to.
                    topicOperation.text = feedHelper.coterie.identifier
                    EventBus.getDefault().post(topicOperation)

                    // The request goes through the coterie-specific composer. Success only decides
                    // what feedback to show, because the row already shows the like.
                    RequestHelper.wrap(TopicRequest.likeTopic(feedHelper.coterie.identifier, topic.id))
                            .compose(RequestHelper.composer(feedHelper.coterie.identifier))
                            .subscribe({ response->
                                val toastInfo = response.toast
                                if (toastInfo != null) {
                                    // If the top activity is gone or is not an AppCompatActivity,
                                    // the experience/level dialog is skipped silently.
                                    val dialogActivity = MyApp.instance.topActivity.get() as? AppCompatActivity
                                    if (dialogActivity != null) {
                                        dialogActivity.showExpAndLevelDialog(feedHelper.coterie.identifier, toastInfo)
                                    }
                                } else {
                                    val format = MyApp.instance.string(R.string.punch_like_succeed)
                                    // Without a score, content stays null and no toast appears.
                                    // With a score of "5", the colored span length passed below is
                                    // 1.
                                    val content = response.score?.let {
                                        String.format(format, it)
                                    }
                                    if (content != null) {
                                        PunchToast.showScore(CoterieTextUtils.buildColoredText(feedHelper.coterie.identifier, content, response.score?.length?: 0))
                                    }
                                }
                            },{
                                // On failure the like is undone in the row and an UN_LIKE event is
                                // posted, so listeners that applied the LIKE come back into step.
                                feedHelper.adapter.notifyItemChanged(position, topic.unLike(me))
                                val revertOperation = TopicOperationEvent(topic, TopicOperation.UN_LIKE)
                                revertOperation.text = feedHelper.coterie.identifier
                                EventBus.getDefault().post(revertOperation)
                            })
                } else {
                    // Unlike follows the same optimistic order: redraw, post the event, then send
                    // the request.
                    feedHelper.adapter.notifyItemChanged(position, topic.unLike(me))
                    val topicOperation = TopicOperationEvent(topic, TopicOperation.UN_LIKE)
                    topicOperation.text = feedHelper.coterie.identifier
                    EventBus.getDefault().post(topicOperation)

                    RequestHelper.wrap(TopicRequest.unlikeTopic(feedHelper.coterie.identifier, topic.id))
                            .compose(RequestHelper.composer(feedHelper.coterie.identifier))
                            .subscribe({
                            },{
                                // On failure the unlike is reverted with topic.like(me) and a LIKE
                                // event.
                                feedHelper.adapter.notifyItemChanged(position, topic.like(me))
                                val revertOperation = TopicOperationEvent(topic, TopicOperation.LIKE)
                                revertOperation.text = feedHelper.coterie.identifier
                                EventBus.getDefault().post(revertOperation)
                            })
                }
            }

            R.id.tipActionLayout -> {
                if (LogUtils.shouldBlockInteraction(feedHelper.activity)) return
                // Here a missing or non-Topic tag is skipped silently, whereas the more and like
                // branches cast hard and throw.
                val topic = view.tag as? Topic
                if (topic != null) {
                    val fragmentManager = feedHelper.activity.supportFragmentManager
                    // The dialog gets its target coterie id and topic through properties before
                    // show, under the tag "dialog".
                    val newFragment = ToTaDialog.newInstance()
                    newFragment.targetId = feedHelper.coterie.identifier
                    newFragment.topic = topic
                    newFragment.show(fragmentManager, "dialog")
                }
            }
        }
    }


}
