/*
 * Handles the action row under a topic on the coterie detail screen: two WeChat share targets, the
 * tip dialog, the list of likers and commenting. After the view-specific guards, a blocked coterie
 * stops every action with a toast. Both share paths work inside the activity's share callback,
 * queue a share or reshare request with ForegroundObserver under the coterie id, report it through
 * shareBehavior and then send a copy of the share info to WeChat.
 */
package com.renrorel.coterie.ui.home.coterie.detail

import android.view.View
import com.renrorel.coterie.ForegroundObserver
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.TopicType
import com.renrorel.coterie.network.repository.shareBehavior
import com.renrorel.coterie.network.req.TopicRequest
import com.renrorel.coterie.ui.home.coterie.feed.LikePeopleActivity
import com.renrorel.coterie.utils.LogUtils.isActivityDestroyed as isActivityInvalid
import com.renrorel.coterie.utils.LogUtils.isActivityDestroyed as isActivityUnsafe
import com.renrorel.coterie.utils.show as showToast
import com.renrorel.coterie.utils.wx.WXShareType
import com.renrorel.coterie.utils.wx.WeChatShare
import com.renrorel.coterie.widget.dialog.ToTaDialog
import com.werb.library.action.MoreClickListener

class ShareClickListener(private val activity: CoterieDetailActivity) : MoreClickListener() {
    override fun onItemClick(v: View, position: Int) {
        // Only tipActionLayout and tvLikeCount check validity and preview mode. The share buttons skip both
        // checks.
        if (v.id == R.id.tipActionLayout || v.id == R.id.tvLikeCount) {
            if (isActivityInvalid(activity)) return
            if (activity.isPreview) {
                val dialog = activity.previewDialog
                dialog.show(activity.supportFragmentManager, "previewDialog")
                return
            }
        }

        // This reads the activity's current coterie, not the CoterieStore entry used by the
        // comment listener, and applies to every button including the share ones.
        if (activity.coterie?.blocked == true) {
            showToast(activity, activity.stringOf(R.string.try_after_unblocked))
            return
        }
        when (v.id) {
            R.id.llWx -> {
                // Nothing is queued, reported or sent when the topic or its type is null.
                activity.share { shareInfo ->
                    activity.topic?.let {
                        it.type?.let { type ->
                            if (type == TopicType.TOPIC.type) {
                                ForegroundObserver.addPendingRequest(activity.coterieId, TopicRequest.shareTopicNote(activity.coterieId, activity.topicId))
                            } else {
                                ForegroundObserver.addPendingRequest(activity.coterieId, TopicRequest.reshareTopicNote(activity.coterieId, activity.topicId))
                            }
                            // The chat share passes 2 to shareBehavior, while the timeline branch
                            // passes 3.
                            shareBehavior(activity.coterieId, 2, activity.topic)
                            WeChatShare.share(shareInfo.copy())
                        }
                    }
                }
            }

            R.id.llPyq -> {
                activity.share { shareInfo ->
                    activity.topic?.let {
                        it.type?.let { type ->
                            if (type == TopicType.TOPIC.type) {
                                ForegroundObserver.addPendingRequest(activity.coterieId, TopicRequest.shareTopicNote(activity.coterieId, activity.topicId))
                            } else {
                                ForegroundObserver.addPendingRequest(activity.coterieId, TopicRequest.reshareTopicNote(activity.coterieId, activity.topicId))
                            }
                            shareBehavior(activity.coterieId, 3, activity.topic)
                            // Same steps as the chat share, but sent to the timeline scene.
                            WeChatShare.share(shareInfo.copy(), WXShareType.WXSceneTimeline)
                        }
                    }
                }
            }

            R.id.tipActionLayout -> {
                if (isActivityUnsafe(activity)) return
                activity.topic?.let {
                    activity.supportFragmentManager.let { fm ->
                        val dialog = ToTaDialog.newInstance()
                        // The dialog targets the coterie identifier, or an empty string when the
                        // coterie is not loaded; no dialog opens without a topic.
                        dialog.targetId = activity.coterie?.identifier ?: ""
                        dialog.topic = it
                        dialog.show(fm, "dialog")
                    }
                }
            }

            R.id.tvLikeCount -> {
                // Assumes the topic is loaded; a null topic throws here.
                LikePeopleActivity.start(activity, activity.topic!!, activity.coterieId)
            }

            // Comment taps reach commentTopic without the validity and preview checks applied
            // above to the tip and like-count views.
            R.id.commentActionLayout -> activity.commentTopic()
        }
    }
}
