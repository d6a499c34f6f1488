/*
 * Shows one user's topics of the kind named by topicType in a paged RecyclerView, and keeps the
 * cards in step with changes made elsewhere in the app. onCreate reads the user from the
 * arguments, and onActivityCreated sets up the list and loads the first page. After that,
 * loadTopics fetches each further page through the activity-scoped UserViewModel, moving page
 * forward only when a page returns topics and setting loadMoreEnabled from the server's flag.
 * EventBus handlers running on the main thread patch single cards for audio, score, edit and
 * topic-operation events. AutoPlayVideoHelper starts video when the fragment becomes visible or
 * the list scrolls, and GSYVideoManager pauses it when the fragment is hidden.
 */
package com.renrorel.coterie.ui.me

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.coterie.R
import com.renrorel.coterie.common.event.Register
import com.renrorel.coterie.extension.addNoteRemark
import com.renrorel.coterie.extension.busComment
import com.renrorel.coterie.extension.busFavorite
import com.renrorel.coterie.extension.busLabel
import com.renrorel.coterie.extension.busLike
import com.renrorel.coterie.extension.busRead
import com.renrorel.coterie.extension.busRemark
import com.renrorel.coterie.extension.busShare
import com.renrorel.coterie.extension.deleteTopic
import com.renrorel.coterie.extension.detailAudio
import com.renrorel.coterie.extension.detailAudioSpeed
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.feedAudio
import com.renrorel.coterie.extension.feedAudioSpeed
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.replaceTopic
import com.renrorel.coterie.extension.updateNoteRemark
import com.renrorel.coterie.extension.updateTopic as updateTopicInPlace
import com.renrorel.coterie.extension.updateTopic as updateTopicWith
import com.renrorel.coterie.model.Empty
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.model.event.FinishPunchNoteEvent
import com.renrorel.coterie.model.event.FinishPunchScoreEvent
import com.renrorel.coterie.model.event.PunchScoreType
import com.renrorel.coterie.network.viewmodel.UserViewModel
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.common.CommonHelper
import com.renrorel.coterie.ui.home.coterie.TopicOperation
import com.renrorel.coterie.ui.home.coterie.TopicOperationEvent
import com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.coterie.ui.home.coterie.label.LabelChangeEvent
import com.renrorel.coterie.ui.home.coterie.punch.DailySubjectActivity
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.ui.media.audio.AudioSpeedEvent
import com.renrorel.coterie.ui.media.audio.AudioStateEvent
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.utils.scroll.AutoPlayVideoHelper
import com.renrorel.coterie.widget.ItemSpaceDecoration
import com.renrorel.coterie.widget.card.TopicCardHolder
import com.renrorel.coterie.widget.loading.LoadingRegistry
import com.renrorel.coterie.widget.diff.MixedItemDiffCallback
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.werb.library.MoreAdapter
import kotlinx.android.synthetic.main.fragment_profile_topic.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

open class UserPunchFragment : AppBaseFragment() {

    /** The kind of the user's topics listed: check-in notes here, topics in UserTopicFragment. */
    protected open val topicType = "check_in_note"

    /**
     * Created with the fragment so that autoPlayVideoHelper, built lazily below, wraps this same
     * adapter instance.
     */
    private val adapter = MoreAdapter()
    private val autoPlayVideoHelper by lazy { AutoPlayVideoHelper(adapter) }
    private var userInfo: UserInfo? = null

    /**
     * Scoped to the hosting activity, so every fragment in that activity gets the same
     * UserViewModel instance.
     */
    private val userViewModel by lazy {
        ViewModelProvider(requireActivity()).get(UserViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The safe cast leaves userInfo null when the argument is missing or is not a UserInfo.
        userInfo = arguments?.getSerializable(IntentKeys.userInfo) as? UserInfo
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return LayoutInflater.from(activity).inflate(
            R.layout.fragment_profile_topic,
            container, false
        )
    }

    /**
     * Sets up the list in order: load-more scroll listener, spacing decoration, feed card layout
     * paired with TopicCardHolder, attaching to recyclerView, then the first page. loadTopics runs
     * last, once the list is ready for its results.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtils.log("ProfilePunchFragment", "==========onActivityCreated============")
        recyclerView.addOnScrollListener(loadMoreListener)
        recyclerView.addItemDecoration(ItemSpaceDecoration())
        adapter.e()
        adapter.a(com.werb.library.link.RegisterItem(R.layout.layout_view_coterie_feed, TopicCardHolder::class.java))
        adapter.a(recyclerView)
        adapter.c()
        loadTopics()
    }

    /**
     * Only a successful return from publishing a topic shows a toast; other request codes and
     * cancelled results do nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                RequestCodes.publishTopic -> {
                    activity?.let {
                        ToastUtils.show(
                            it,
                            activity?.getStringRes(R.string.publish_is_now)
                        )

                    }
                }
            }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            LogUtils.log("AutoPlay", "${javaClass.name}  onResume")
            // Waits 500 ms before asking the helper to play. The null-safe access skips playback
            // if the view is gone by then.
            GlobalScope.launch(Dispatchers.Main) {
                delay(500)
                recyclerView?.let { autoPlayVideoHelper.play(it) }

            }
        } else {
            LogUtils.log("AutoPlay", "${javaClass.name}  onPause")
            // Hidden: the shared video player is paused, not released.
            GSYVideoManager.onPause()
        }
    }

    /**
     * A first call with page 1 that returns 10 topics fills the list, scrolls to the top and sets
     * page to 2. A later call that returns an empty list leaves page at 2, so the next load asks
     * for the same page again.
     */
    private fun loadTopics() {
        LogUtils.log("ProfilePunchFragment", "==========topics============")
        userViewModel.loadGlobalTopics(
            page,
            topicType,
            succeed = { info ->
                loadMoreEnabled = info.meta.more
                val list = info.topics
                for (topic in list) {
                    // Every loaded card is marked favorite and has its comment section hidden,
                    // whatever the server sent.
                    topic.favorite = true
                    topic.showComment = false
                }
                if (list.isNotEmpty()) {
                    // Page 1 goes through the MixedItemDiffCallback call and then scrolls to the
                    // top; later pages go through a different call.
                    if (page == 1) {
                        adapter.a(0, list, MixedItemDiffCallback::class.java)
                        recyclerView?.post { recyclerView?.scrollToPosition(0) }
                    } else {
                        adapter.b(list)
                    }
                    page += 1
                }
            },
            complete = {
                if (adapter.itemCount == 0) {
                    // Added only when the adapter still holds nothing after the request finishes,
                    // so a failed or empty first load shows a 450 dp placeholder.
                    val v = Empty(
                        imageResId = R.drawable.icon_empty_topic,
                        emptyText = activity?.getStringRes(R.string.empty_topic_post),
                        height = activity?.dpToPx(450f)
                    )
                    adapter.b(v)
                }
                view?.parent?.findSwipeRefreshLayout()?.isRefreshing = false
                recyclerView?.post { recyclerView?.invalidateItemDecorations() }
                refreshEnabled = false
            })
    }

    /**
     * Walks up the parent chain one level at a time and returns the first SwipeRefreshLayout
     * found, or null once it passes the root.
     */
    private fun ViewParent?.findSwipeRefreshLayout(): SwipeRefreshLayout? {
        if (this == null) return null
        return this as? SwipeRefreshLayout ?: this.parent.findSwipeRefreshLayout()
    }

    /**
     * Only vertical movement (dy != 0) reaches the autoplay helper, but a LabelChangeEvent
     * carrying dy is posted on every call, including dy 0.
     */
    override fun onScrolled2(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled2(recyclerView, dx, dy)
        if (recyclerView != null) {

            if (dy != 0) {
                autoPlayVideoHelper.onScrolled(recyclerView)
            }

        }

        EventBus.getDefault().post(LabelChangeEvent(dy = dy))

    }


    /**
     * Turns refresh back on for this attempt; loadTopics turns it off again in its complete block.
     */
    override fun onLoadMoreRetry() {
        refreshEnabled = true
        loadTopics()
    }

    override fun getRegister(): Register? {
        return Register.CD
    }

    /**
     * Inside CoterieDetailActivity or DailySubjectActivity, cards use the detail audio handling;
     * in any other host they use the feed handling.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun audioStateEvent(event: AudioStateEvent) {
        Log.d("MyEventBus", "${javaClass.name} AudioStateEvent $event")
        if (activity is CoterieDetailActivity || activity is DailySubjectActivity) {
            adapter.detailAudio(event)
        } else {
            adapter.feedAudio(event)
        }
    }

    /**
     * Picks the detail or feed variant by host activity, in the same way as audioStateEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun audioSpeedEvent(event: AudioSpeedEvent) {
        Log.d("MyEventBus", "${javaClass.name} AudioSpeedEvent $event")
        if (activity is CoterieDetailActivity || activity is DailySubjectActivity) {
            adapter.detailAudioSpeed(event)
        } else {
            adapter.feedAudioSpeed(event)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun noteRemarkEvent(event: FinishPunchScoreEvent) {
        Log.d("MyEventBus", "${javaClass.name} FinishPunchScoreEvent $event")
        // ADD and UPDATE pass the remark and its text to the matching card; other score types are
        // ignored.
        when (event.scoreType) {
            PunchScoreType.ADD -> {
                adapter.addNoteRemark(event.remark, event.remarkText)
            }
            PunchScoreType.UPDATE -> {
                adapter.updateNoteRemark(event.remark, event.remarkText)
            }
            else -> {

            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun noteEditEvent(event: FinishPunchNoteEvent) {
        Log.d("MyEventBus", "${javaClass.name} FinishPunchNoteEvent $event")
        // Inside CoterieDetailActivity the edited note is shown there. Anywhere else its card in
        // this list is replaced by the edited one.
        if (activity is CoterieDetailActivity) {
            (activity as CoterieDetailActivity).updateTopic(event.topic)
        } else {
            adapter.replaceTopic(event.topic)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun topicActionEvent(event: TopicOperationEvent) {
        Log.d("MyEventBus", "${javaClass.name} TopicOperationEvent $event")
        // First pass: brings the affected card up to date. Notice and highlight changes go through
        // the single-argument updateTopic; the others go through the overload that takes one bus
        // function for the changed part.
        when (event.operation) {
            TopicOperation.DELETE -> {
                // The callback runs after the delete. Item decorations are recomputed 500 ms
                // later, giving the removal time to settle before the spacing is measured again.
                adapter.deleteTopic(event.topic) {
                    recyclerView?.postDelayed(
                        {
                            recyclerView?.invalidateItemDecorations()
                        }, 500
                    )
                    EventBus.getDefault().post(CommonHelper())

                }
            }

            TopicOperation.SET_AREA_NOTICE,
            TopicOperation.CANCEL_AREA_NOTICE,
            TopicOperation.SET_NOTICE,
            TopicOperation.CANCEL_NOTICE -> {
                adapter.updateTopicInPlace(event.topic)
            }
            TopicOperation.SHARE -> {
                adapter.updateTopicWith(event.topic, Topic::busShare)
            }
            TopicOperation.LIKE, TopicOperation.UN_LIKE -> {
                adapter.updateTopicWith(event.topic, Topic::busLike)
            }
            TopicOperation.FAVORITE, TopicOperation.UN_FAVORITE -> {
                adapter.updateTopicWith(event.topic, Topic::busFavorite)
            }
            TopicOperation.ADD_COMMENT, TopicOperation.UPDATE_COMMENT, TopicOperation.DELETE_COMMENT -> {
                adapter.updateTopicWith(event.topic, Topic::busComment)
            }

            TopicOperation.READ -> {
                adapter.updateTopicWith(event.topic, Topic::busRead)
            }
            TopicOperation.DELETE_NOTE_REMARK -> {
                adapter.updateTopicWith(event.topic, Topic::busRemark)
            }
            TopicOperation.NOTE_HIGHLIGHT, TopicOperation.NOTE_UN_HIGHLIGHT -> {
                adapter.updateTopicInPlace(event.topic)
            }

            TopicOperation.UPDATE_LABEL -> {
                adapter.updateTopicWith(event.topic, Topic::busLabel)
            }

            else -> {

            }
        }
        // Second pass: after a like or a new comment, the card may have grown, so the list may
        // need a scroll.
        when (event.operation) {
            TopicOperation.LIKE, TopicOperation.ADD_COMMENT -> {
                // Only Topic items are searched, so an Empty placeholder never matches the event's
                // topic id.
                val list = arrayListOf<Topic>()
                adapter.a().forEach {
                    if (it is Topic) {
                        list.add(it)
                    }
                }
                // When the changed topic is the last item, scroll a little so its new content stays visible
                val item = list.firstOrNull { it.id == event.topic.id }
                item?.let {
                    if (adapter.a(it) == adapter.itemCount - 1) {
                        recyclerView?.postDelayed({
                            // Scrolls down by 200 pixels after a 500 ms delay. With five items in
                            // the adapter, only a topic matched at 4 triggers it.
                            recyclerView?.smoothScrollBy(0, 200)
                        }, 500)
                    }
                }
            }
            else -> {
            }
        }
    }


    override fun onPause() {
        super.onPause()
        // Sets the shared "html_loading" state to 0 each time this fragment pauses.
        LoadingRegistry.LoadingState.setState("html_loading", 0)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
