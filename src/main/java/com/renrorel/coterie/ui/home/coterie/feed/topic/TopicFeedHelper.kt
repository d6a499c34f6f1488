/*
 * Connects a topic feed screen to its adapter. It applies TopicOperationEvent and
 * TopicPublishEvent changes made elsewhere as in-place updates, inserts or deletes, chosen by the
 * current label, the pinned labels and the type of the host activity. It also pauses Glide during
 * flings and decides whether feed videos auto-play or pause as the list scrolls. The comment flow
 * goes through PermissionViewModel: ItemClickHandler calls checkCommentPermission, which opens
 * either a quick comment dialog or the detail screen. currentLabel is mutable and read on every
 * event, so the owner must keep it equal to the label on screen.
 */
package com.renrorel.coterie.ui.home.coterie.feed.topic

import android.graphics.Rect
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.renrorel.coterie.AreaCache
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.GetPermissionByNameResponse
import com.renrorel.coterie.api.response.getWholeLabel
import com.renrorel.coterie.api.response.isWholeLabel
import com.renrorel.coterie.extension.busComment
import com.renrorel.coterie.extension.busFavorite
import com.renrorel.coterie.extension.busLabel
import com.renrorel.coterie.extension.busLike
import com.renrorel.coterie.extension.busRead
import com.renrorel.coterie.extension.busRemark
import com.renrorel.coterie.extension.busShare
import com.renrorel.coterie.extension.deleteNotice
import com.renrorel.coterie.extension.deleteTopic
import com.renrorel.coterie.extension.feedAudio
import com.renrorel.coterie.extension.insertTopic
import com.renrorel.coterie.extension.updateTopic as updateTopicInPlace
import com.renrorel.coterie.extension.insertAndDeleteWithLabel as updateTopicLabel
import com.renrorel.coterie.extension.updateTopic as updateTopicWith
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.LabelType
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.home.coterie.TopicOperation
import com.renrorel.coterie.ui.home.coterie.TopicOperationEvent
import com.renrorel.coterie.ui.home.coterie.area.feed.AreaFeedActivity
import com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.PermissionViewModel
import com.renrorel.coterie.ui.home.coterie.label.NormalLabelTopicActivity
import com.renrorel.coterie.ui.home.coterie.notices.NoticesListActivity
import com.renrorel.coterie.ui.media.audio.AudioStateEvent
import com.renrorel.coterie.utils.NetworkUtils
import com.renrorel.coterie.widget.dialog.QuickCommentDialog
import com.renrorel.coterie.widget.video.SmallCoverVideo
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.werb.library.action.MoreClickListener

/**
 * coterie, activity and adapter are internal so ItemClickHandler can read them. A non-null areaId
 * makes the area's pinned labels take precedence over the coterie's.
 */
class TopicFeedHelper(internal val coterie: Coterie,
                      internal val activity: AppBaseActivity,
                      internal val adapter: com.werb.library.MoreAdapter,
                      var currentLabel: Label?,
                      private val areaId: String?) {


    /**
     * This is assigned in init, where the handler receives this helper.
     */
    private val itemClickHandler: MoreClickListener

    /**
     * Resolved once at construction. It uses the cached area's pinned_labels when areaId is set
     * and cached, otherwise the stored coterie's, and is null if neither exists. Later cache
     * changes are not picked up.
     */
    private val pinnedLabels = areaId?.let { AreaCache.getArea(it)?.pinned_labels }
            ?: CoterieStore.getCoterie(coterie.identifier)?.pinned_labels

    init {
        itemClickHandler = ItemClickHandler(this)
    }

    // region 在线消息订阅

    fun onTopicOperation(event: TopicOperationEvent, delayAnimation: Boolean) {

        // Each operation maps to one adapter change. The bus* functions are passed as references
        // to updateTopicWith, and delayAnimation affects only the DIGESTED branch.
        val topic = event.topic
        when (event.operation) {
            TopicOperation.ADD_COMMENT,
            TopicOperation.UPDATE_COMMENT,
            TopicOperation.DELETE_COMMENT -> {
                adapter.updateTopicWith(topic, Topic::busComment)
            }

            TopicOperation.DELETE -> {
                // The topic is removed from the notice entries and from the list. Item decorations
                // are then invalidated in a posted call from the deletion callback, so spacing is
                // recomputed around the gap.
                adapter.deleteNotice(topic)
                adapter.deleteTopic(topic) {
                    adapter.b()?.post {
                        adapter.b()?.invalidateItemDecorations()
                    }
                }
            }

            TopicOperation.LIKE,
            TopicOperation.UN_LIKE -> {
                adapter.updateTopicWith(topic, Topic::busLike)
            }
            TopicOperation.READ -> {
                adapter.updateTopicWith(topic, Topic::busRead)
            }
            TopicOperation.SHARE -> {
                adapter.updateTopicWith(topic, Topic::busShare)
            }

            TopicOperation.VOTE -> {
                // 邀请投票
                if (activity.hashCode() != event.progress) {
                    // The event's progress is compared with this activity's hashCode. The activity
                    // whose hash matches skips the refresh, and every other feed updates the
                    // topic.
                    adapter.updateTopicInPlace(topic)
                }
            }

            TopicOperation.UPDATE_LABEL -> {
                adapter.updateTopicWith(topic, Topic::busLabel)
                // Under a selected label that is not the whole label of pinnedLabels,
                // updateTopicLabel is also called with that label. Under the whole label, or with
                // no label, only fields are refreshed.
                currentLabel?.let {
                    if (!it.isWholeLabel(pinnedLabels)) {
                        adapter.updateTopicLabel(topic, it)
                    }
                }
            }

            TopicOperation.FAVORITE,
            TopicOperation.UN_FAVORITE -> {
                adapter.updateTopicWith(topic, Topic::busFavorite)
            }

            TopicOperation.NOTE_HIGHLIGHT -> {
                adapter.updateTopicInPlace(topic)
            }

            TopicOperation.NOTE_UN_HIGHLIGHT -> {
                adapter.updateTopicInPlace(topic)
                // Only the home and normal-label screens drop an un-highlighted topic whose
                // display flag is false.
                if ((activity is NewHomeActivity || activity is NormalLabelTopicActivity) && !topic.display) {
                    adapter.deleteTopic(topic) {}
                }
            }

            TopicOperation.DIGESTED -> {
                if (delayAnimation) {
                    // hasLabel holds when the topic carries the selected label's id or the
                    // selected label is of type whole. Under label id 7, a topic labelled 7 and
                    // digest is inserted, while one labelled only 7 is deleted.
                    val hasLabel = topic.labels.find { t -> t.id == currentLabel?.id } != null || currentLabel?.type_name == LabelType.whole.name
                    if (hasLabel && topic.labels.any { t -> t.type_name == LabelType.digest.name }) {
                        adapter.insertTopic(topic)
                    } else {
                        adapter.deleteTopic(topic) {}
                    }
                } else {
                    // Without delayAnimation, only the label fields are refreshed, and nothing is
                    // inserted or removed.
                    adapter.updateTopicWith(topic, Topic::busLabel)
                }
            }

            TopicOperation.DELETE_NOTE_REMARK -> {
                adapter.updateTopicWith(topic, Topic::busRemark)
            }
            TopicOperation.CANCEL_NOTICE,
            TopicOperation.SET_NOTICE -> {
                adapter.updateTopicInPlace(topic)
                // On the notices list, both setting and cancelling a notice remove the row after
                // updating it.
                if (activity is NoticesListActivity) {
                    adapter.deleteTopic(topic) {
                    }
                }
            }
            TopicOperation.UPDATE_PARTITION -> {
                // Outside an area feed, a partition change only refreshes the row. Inside one, the
                // topic leaves this area, so it is removed the same way as a delete.
                if (activity !is AreaFeedActivity){
                    adapter.updateTopicInPlace(topic)
                }else {
                    adapter.deleteNotice(topic)
                    adapter.deleteTopic(topic) {
                        adapter.b()?.post {
                            adapter.b()?.invalidateItemDecorations()
                        }
                    }
                }
            }
            TopicOperation.SET_AREA_NOTICE,
            TopicOperation.CANCEL_AREA_NOTICE -> {
                adapter.updateTopicInPlace(topic)
                if (activity is NoticesListActivity) {
                    adapter.deleteTopic(topic) {
                    }
                }
            }

            else -> {
            }

        }

        // This runs after the switch for LIKE and ADD_COMMENT. When adapter.a(it) equals itemCount
        // - 1 for the matching topic, the list scrolls 200 pixels after 500 ms.
        if (event.operation == TopicOperation.LIKE || event.operation == TopicOperation.ADD_COMMENT) {
            //对列表中位于最后一个的进行滑动效果处理
            adapter.a().asSequence().filterIsInstance<Topic>().find {
                it.id == event.topic.id
            }?.let {
                if(adapter.a(it) == adapter.itemCount - 1){
                    adapter.b()?.postDelayed({
                        adapter.b()?.smoothScrollBy(0,200)
                    },500)
                }
            }
        }
    }

    fun onTopicUpdate(event: TopicPublishEvent, delayAnimation: Boolean) {
        val topic = event.topic
        // With delayAnimation, only notice or partition-notice topics continue. Without a current
        // label, nothing changes.
        if (delayAnimation && !topic.notice && !topic.partition_notice) {
            return
        }

        val label = currentLabel ?: return

        // A null or empty label id marks a type-based label. A topic whose partition reports hide
        // is ignored, and one holding a label of the same type_name is inserted without the flag.
        if (label.id.isNullOrEmpty()) {
            if (topic.partition?.hide() == true) {
                return
            }

            val fitWhole = topic.labels.find { t -> t.type_name == label.type_name }
            if (fitWhole != null) {
                adapter.insertTopic(topic)
                return
            }

            // When pinnedLabels has a whole label, the topic is inserted with the true flag if
            // that label is the current one and deleted otherwise. With no pinned whole label, it
            // is inserted with the flag.
            pinnedLabels?.let {
                it.getWholeLabel()?.let { whole ->
                    if (whole == label) {
                        adapter.insertTopic(topic, true)
                    } else {
                        adapter.deleteTopic(topic) {
                        }
                    }
                    return
                }
            }
            adapter.insertTopic(topic, true)
            return
        }

        val hasPartition = topic.partition_id.orEmpty()
        val pattitionDetail = AreaCache.getArea(hasPartition)
        // This is true only when the cached area of the topic's partition lists the author's id in
        // partition_admin_ids. It is false when no area is cached.
        topic.showAreaManagerIcon = pattitionDetail?.partition_admin_ids?.contains(topic.author?.id) ?: false

        // For an id-based label, a topic carrying that id is inserted without the flag. Otherwise
        // the same pinned-whole-label fallback as the type-based branch applies.
        val isFit = topic.labels.find { t -> t.id == label.id } != null
        if (isFit) {
            adapter.insertTopic(topic)
            return
        }

        pinnedLabels?.let {
            it.getWholeLabel()?.let { whole ->
                if (whole == label) {
                    adapter.insertTopic(topic, true)
                } else {
                    adapter.deleteTopic(topic) {
                    }
                }
                return
            }
        }
        adapter.insertTopic(topic, true)
    }

    fun onAudioStateEvent(audioStateEvent: AudioStateEvent) {
        // Audio state changes are forwarded to the adapter unchanged.
        adapter.feedAudio(audioStateEvent)
    }

    // endregion


    /**
     * 自动播放视频
     */
    fun autoPlayVideo(view: RecyclerView) {
        // The cast requires a LinearLayoutManager. itemCount is the visible span minus one, so
        // positions 3 to 5 give 2 and children 0, 1 and 2 are checked.
        val layoutManager = view.layoutManager as LinearLayoutManager
        val firstItemPosition = layoutManager.findFirstVisibleItemPosition()
        val lastItemPosition = layoutManager.findLastVisibleItemPosition()
        val itemCount = lastItemPosition - firstItemPosition

        if (itemCount >= 0) {
            for (i in 0..itemCount) {
                layoutManager.getChildAt(i)?.apply {
                    findViewById<SmallCoverVideo>(R.id.video_player)?.let {
                        val r = Rect()
                        it.getLocalVisibleRect(r)
                        val height = it.height

                        // Scanning stops at the first video that is more than half visible,
                        // whatever it does. A player half or less visible is paused only in state
                        // 2, and the scan then ends.
                        if (r.bottom - r.top <= height / 2) {//可视区域暂停
                            if (it.currentState == 2) {
                                it.onVideoPause()
                                return
                            }
                        } else if (r.bottom - r.top > height / 2) {//可视区域自动播放
                            // In state 5 or 0, play starts only when autoPlay is set, the visible
                            // bottom is above zero and NetworkUtils allows auto-play. The saved
                            // seek position is restored first.
                            if (it.currentState == 5
                                    || it.currentState == 0) {

                                if (it.autoPlay && r.bottom > 0) {
                                    if (!NetworkUtils.isAutoPlayAllowed()) {
                                        return
                                    }
                                    it.restoreSeekPosition()
                                    it.startPlayLogic()
                                }

                            } else if (it.currentState == 0
                                    || it.currentState == 7
                                    || it.currentState == -1) {

                                // For the other listed states, play starts only when the player's
                                // top edge is at 0 and the manager's current playPosition differs
                                // from this player's, so the manager's current player is not
                                // restarted.
                                val play = GSYVideoManager.instance()
                                val position = play.playPosition
                                if (r.top == 0 && position != it.playPosition && it.autoPlay) {
                                    if (!NetworkUtils.isAutoPlayAllowed()) {
                                        return
                                    }
                                    it.restoreSeekPosition()
                                    it.startPlayLogic()
                                }
                            }
                            return
                        }
                    }
                }
                if (i == itemCount) {
                    return
                }

            }
        }
    }

    /**
     * This records whether this helper paused Glide, so resumeRequests is called only after its
     * own pause.
     */
    private var glidePaused = false
    fun onScrollStateChanged(newState: Int) {
        // Glide.with throws for a destroyed activity, so scroll changes are ignored once the
        // activity is finishing or destroyed. A fling pauses image loads, and idle or a new drag
        // resumes them.
        if (!activity.isFinishing && !activity.isDestroyed) {
            if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                glidePaused = true
                Glide.with(activity).pauseRequests()
            } else if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                if (glidePaused) {
                    Glide.with(activity).resumeRequests()
                }
                glidePaused = false
            }
        }
    }

    /**
     * Every call returns the single handler built in init.
     */
    fun getItemClickHandler() = itemClickHandler

    internal fun checkCommentPermission(topic: Topic?) {
        // The view model is scoped to the activity, so repeated calls reuse the same instance and
        // its pending callbacks.
        val permissionViewModel: PermissionViewModel = ViewModelProviders.of(activity, PermissionViewModel.PermissionViewModelFactory()).get(PermissionViewModel::class.java)
        val coterieDetail = CoterieStore.getCoterie(coterie.identifier)
        // Open-area coteries check create_comment per partition, and a null topic or one without
        // partition_id stops here with no request. Other coteries use the coterie-wide check.
        if (coterieDetail != null && coterieDetail.isOpenArea) {
            val coterieId = coterie.identifier
            val areaId = topic?.partition_id ?: return
            permissionViewModel.requestAuthorization(coterieId, areaId, Permissions.create_comment.name) {
                showCommentEntry(it, topic)
            }
            return
        }

        permissionViewModel.requestAuthorization(coterie.identifier, permission = Permissions.create_comment.name) {
            showCommentEntry(it, topic)
        }
    }

    private fun showCommentEntry(per: GetPermissionByNameResponse?, topic: Topic?) {
        // A null permission response shows nothing. A null topic also ends here: comments_count ==
        // 0 is false, and the id lookup below returns.
        per ?: return
        if (topic?.comments_count == 0) {
            val fragmentManager = activity.supportFragmentManager
            val newFragment = QuickCommentDialog.newInstance()
            newFragment.coterieId = coterie.identifier
            newFragment.topic = topic
            newFragment.show(fragmentManager, "dialog")
        } else {
            // Topics that already have comments open the detail screen scrolled to the comment
            // section.
            CoterieDetailActivity.start(activity, coterie.identifier, topic?.id ?: return, scrollToComment = true)
        }
    }

}
