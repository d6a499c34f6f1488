/*
 * Shows one user's topics from a space as a paged list of cards, and keeps those cards in step
 * with app-wide events. onCreate reads the space identifier, user and partition from the
 * arguments. onActivityCreated wires the RecyclerView and adapter, then calls loadTopics, which
 * appends each page of topics and adds an Empty placeholder when nothing is shown. Card clicks go
 * through itemClickListener, which may request a create_comment permission and keep it in the
 * permission field. EventBus subscribers then patch cards for topic, audio and upload events.
 */
package com.renrorel.coterie.ui.common

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.GetPermissionByNameResponse
import com.renrorel.coterie.api.response.SpaceTopicResponse
import com.renrorel.coterie.common.event.Register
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
import com.renrorel.coterie.extension.like
import com.renrorel.coterie.extension.topicMore as showTopicMenu
import com.renrorel.coterie.extension.unLike
import com.renrorel.coterie.extension.updateTopic as updateTopicInPlace
import com.renrorel.coterie.extension.updateTopic as updateTopicWith
import com.renrorel.coterie.model.Empty
import com.renrorel.coterie.model.Partition
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.bindLifecycle
import com.renrorel.coterie.network.req.TopicReq
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.home.coterie.TopicOperation
import com.renrorel.coterie.ui.home.coterie.TopicOperationEvent
import com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.coterie.ui.home.coterie.feed.topic.TopicsViewModel
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.PermissionViewModel as PermissionsViewModel
import com.renrorel.coterie.ui.home.coterie.label.LabelChangeEvent
import com.renrorel.coterie.ui.home.coterie.punch.DailySubjectActivity
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.ui.media.audio.AudioSpeedEvent
import com.renrorel.coterie.ui.media.audio.AudioStateEvent
import com.renrorel.coterie.ui.service.UpLoad
import com.renrorel.coterie.ui.service.UploadEvent
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.utils.scroll.AutoPlayVideoHelper
import com.renrorel.coterie.widget.ItemSpaceDecoration
import com.renrorel.coterie.widget.card.TopicCardHolder
import com.renrorel.coterie.widget.dialog.QuickCommentDialog
import com.renrorel.coterie.widget.dialog.ToTaDialog
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.werb.library.MoreAdapter
import com.werb.library.link.RegisterItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ProfileTopicFragment : AppBaseFragment() {

    /**
     * Stays null when the argument is missing or is not a UserInfo; loadTopics then returns
     * without a request.
     */
    private var userInfo: UserInfo? = null

    /**
     * Key for every CoterieStore lookup and request here; it is "" when the argument is absent,
     * and requests still go out with that value.
     */
    private var spaceIdentifier: String = ""

    private var partition: Partition? = null

    /**
     * Last create_comment permission response, kept so later comment taps outside open areas skip
     * the request.
     */
    private var permission: GetPermissionByNameResponse? = null

    private val adapter = MoreAdapter()

    /**
     * Built on first use, bound to the same adapter the cards live in.
     */
    private val autoPlayVideoHelper by lazy {
        AutoPlayVideoHelper(adapter)
    }

    /**
     * Both view models are scoped to this fragment, so they last as long as it does.
     */
    private val permissionViewModel by lazy {
        ViewModelProviders.of(this, PermissionsViewModel.PermissionViewModelFactory())
            .get(PermissionsViewModel::class.java)
    }

    private val topicViewModel by lazy {
        ViewModelProvider(this.viewModelStore, TopicsViewModel.TopicsViewModelFactory()).get(
            TopicsViewModel::class.java
        )
    }

    private val itemClickListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            val coterie = CoterieStore.getCoterie(spaceIdentifier)
            // Only the more-menu works for someone who is not a member of the space; every other
            // action asks them to join and stops here.
            if (view.id != R.id.moreTopic && coterie?.me == null) {
                context?.also {
                    LogUtils.promptJoin(it, spaceIdentifier)
                }
                return
            }

            val space = coterie?.space

            when (view.id) {
                R.id.commentActionLayout -> {
                    if (LogUtils.isActivityDestroyed(requireActivity() as AppCompatActivity)) return
                    val topic = view.tag as? Topic
                    // A stored permission is reused only when the space is not an open area.
                    // Open-area requests pass the topic's partition_id, so a fresh request is made
                    // on each tap there.
                    permission?.takeIf { coterie?.isOpenArea != true }?.let {
                        openComment(it, topic)
                    } ?: run {
                        requestCommentPermission(topic)
                    }
                }

                R.id.likeImageLayout -> {
                    val topic = view.tag as Topic
                    // Membership is read again from the store. The card is redrawn with the result
                    // of unLike/like as the change payload before toggleLike goes to the view
                    // model, so the icon changes without waiting for the network.
                    CoterieStore.getCoterie(spaceIdentifier)?.me?.let { user ->
                        if (topic.liked) {
                            adapter.notifyItemChanged(position, topic.unLike(user))
                            unlikeTopic(topic)
                        } else {
                            adapter.notifyItemChanged(position, topic.like(user))
                            likeTopic(topic)
                        }
                    }
                }
                R.id.tipActionLayout -> {
                    if (LogUtils.isActivityDestroyed(requireActivity() as AppCompatActivity)) return
                    val topic = view.tag as? Topic
                    topic?.also {
                        val dialog = ToTaDialog.newInstance()
                        // Falls back to "" when the space is not in the store.
                        dialog.targetId = space?.identifier ?: ""
                        dialog.topic = it
                        dialog.show(childFragmentManager, "dialog")
                    }
                }
                R.id.moreTopic -> {
                    val topic = view.tag as Topic
                    activity?.also { showTopicMenu(it, topic, space) }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        spaceIdentifier = arguments?.getString(IntentKeys.spaceIdentifierKey) ?: ""
        userInfo = arguments?.getSerializable(IntentKeys.userInfoKey) as? UserInfo
        partition = arguments?.getSerializable(IntentKeys.partitionKey) as? Partition

        LogUtils.log("ProfileTopicFragment partition = $partition")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return LayoutInflater.from(activity)
            .inflate(R.layout.fragment_profile_topic, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(loadMoreListener)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(ItemSpaceDecoration())

        adapter.e()

        // Feed cards use layout_view_coterie_feed with TopicCardHolder, send clicks to
        // itemClickListener and get the space identifier under the key "identifier".
        adapter.a(RegisterItem(R.layout.layout_view_coterie_feed, TopicCardHolder::class.java, itemClickListener, mapOf("identifier" to spaceIdentifier)))

        adapter.a(requireView().findViewById<RecyclerView>(R.id.recyclerView))
        adapter.c()

        loadTopics()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The toast shows only when a topic creation started with createTopicCode returns
        // RESULT_OK; other results are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.createTopicCode) {
            activity?.let {
                ToastUtils.show(it, activity?.getStringRes(R.string.publish_is_now))
            }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // On becoming visible, players are refreshed after a 500 ms wait on the main thread. The
        // view is looked up again after the delay because it may be gone by then. On becoming
        // hidden, all GSY playback is paused.
        if (isVisibleToUser) {
            LogUtils.log("AutoPlay", "${javaClass.name}  onResume")
            GlobalScope.launch(Dispatchers.Main) {
                delay(500)
                view?.findViewById<RecyclerView>(R.id.recyclerView)
                    ?.let {
                        autoPlayVideoHelper.refreshPlayers(it)
                    }
            }
        } else {
            LogUtils.log("AutoPlay", "${javaClass.name}  onPause")
            GSYVideoManager.onPause()
        }
    }

    private fun loadTopics() {
        // Without a user id nothing is requested, so refresh and load-more state stay as they
        // were.
        if (userInfo == null || userInfo!!.id == null) {
            return
        }

        val request =
            TopicReq.getUserTopics(
                spaceIdentifier,
                userInfo!!.id!!,
                page, type = "topic"
            )

        RequestHelper.transform(request)
            .compose(RequestHelper.transformer())
            .doFinally {
                // Runs after success or error, so refreshEnabled is always cleared once a request
                // ends.
                refreshEnabled = false
            }
            .subscribe({ response ->
                response as SpaceTopicResponse
                loadMoreEnabled = response.meta.more
                // page only advances on a non-empty response, so an empty response leaves the same
                // page to be asked for again.
                if (response.topics.isNotEmpty()) {
                    page += 1
                    response.topics.forEach { topic ->
                        if (CoterieStore.getCoterie(spaceIdentifier)?.me == null) {
                            topic.preview = true
                        }
                        topic.showComment = false
                        adapter.b(topic)
                    }
                }

                // page is 2 right after the first non-empty page loads when paging starts from 1
                // (1 → 2). The scroll to the first item is posted so it runs after the new items
                // are laid out.
                if (page == 2) {
                    view?.findViewById<RecyclerView>(R.id.recyclerView)
                        ?.post { view?.findViewById<RecyclerView>(R.id.recyclerView)?.scrollToPosition(0) }
                }

                // Checked after appending, so the placeholder is added only when the list is still
                // empty. Once added it makes itemCount 1, so a later empty load does not add a
                // second one.
                if (adapter.itemCount == 0) {
                    val data =
                        Empty(
                            R.drawable.icon_empty_topic,
                            activity?.getStringRes(R.string.empty_topic_post),
                            activity?.dpToPx(450f)
                        )
                    adapter.b(data)
                }
                // The SwipeRefreshLayout sits somewhere above this fragment's view, so the parent
                // chain is searched; a null result just skips the reset.
                findSwipeRefreshLayout(view?.parent)?.isRefreshing = false

                // Posted so the ItemSpaceDecoration offsets are recomputed after the new items are
                // in place.
                view?.findViewById<RecyclerView>(R.id.recyclerView)
                    ?.post {
                        view?.findViewById<RecyclerView>(R.id.recyclerView)
                            ?.invalidateItemDecorations()
                    }
            }, { error ->
                findSwipeRefreshLayout(view?.parent)?.isRefreshing = false
                // A failure with no message shows an empty toast.
                activity?.let {
                    ToastUtils.show(it, error.message ?: "")
                }
            })
            .bindLifecycle(this)
    }

    private fun likeTopic(topic: Topic) {
        topicViewModel.toggleLike(spaceIdentifier, topic, true)
    }

    private fun unlikeTopic(topic: Topic) {
        topicViewModel.toggleLike(spaceIdentifier, topic, false)
    }

    /**
     * Autoplay reacts only to vertical movement (dy != 0). LabelChangeEvent is posted on every
     * callback, including dy 0.
     */
    override fun onScrolled2(view: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled2(view, dx, dy)
        if (view != null && dy != 0) {
            autoPlayVideoHelper.playVisibleVideo(view)
        }
        EventBus.getDefault().post(LabelChangeEvent(dy))
    }

    /**
     * Because page did not advance on failure, this retries the same page.
     */
    override fun onLoadMoreRetry() {
        refreshEnabled = true
        loadTopics()
    }

    /**
     * Walks up the ancestors and returns the first SwipeRefreshLayout, or null when the root is
     * passed without finding one.
     */
    private fun findSwipeRefreshLayout(parent: ViewParent?): SwipeRefreshLayout? {
        parent ?: return null

        val refresh = parent as? SwipeRefreshLayout
        refresh ?: return findSwipeRefreshLayout(parent.parent)

        return refresh
    }

    private fun requestCommentPermission(topic: Topic?) {
        val coterie = CoterieStore.getCoterie(spaceIdentifier)
        // In an open area the request is tied to the topic's partition. With no topic or no
        // partition_id, the method returns before any request. Otherwise the partition is null.
        if (coterie != null && coterie.isOpenArea != null && coterie.isOpenArea == true) {
            permissionViewModel.requestAuthorization(
                spaceIdentifier,
                topic?.partition_id ?: return,
                Permissions.create_comment.name
            ) {
                // Each callback stores the response before opening, so the next tap outside open
                // areas can reuse it.
                permission = it
                openComment(it, topic)
            }
        } else {
            permissionViewModel.requestAuthorization(
                spaceIdentifier,
                null,
                Permissions.create_comment.name
            ) {
                permission = it
                openComment(it, topic)
            }
        }

    }

    /**
     * A null response does nothing. A topic with 0 comments gets the quick dialog; otherwise the
     * detail screen opens with the keyboard shown. A null topic fails the == 0 test, then exits at
     * the topic id check, so nothing opens.
     */
    private fun openComment(response: GetPermissionByNameResponse?, topic: Topic?) {
        response ?: return

        if (topic?.comments_count == 0) {
            val dialog = QuickCommentDialog.newInstance()
            dialog.coterieId = spaceIdentifier
            dialog.topic = topic
            dialog.show(childFragmentManager, "dialog")
        } else {
            CoterieDetailActivity.openDetail(
                requireActivity(),
                spaceIdentifier,
                topic?.id ?: return,
                showKeyboard = true
            )
        }

    }

    override fun onDestroy() {
        // Players are released before the base class tears down.
        GSYVideoManager.releaseAllVideos()
        super.onDestroy()
    }

    override fun getRegister() = Register.CD

    /**
     * Both audio handlers share a name and EventBus tells them apart by parameter type. Inside
     * CoterieDetailActivity or DailySubjectActivity the detail variants apply; any other host uses
     * the feed variants.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioStateEvent(event: AudioStateEvent) {
        Log.d("MyEventBus", "${javaClass.name} AudioStateEvent $event")
        if (activity is CoterieDetailActivity || activity is DailySubjectActivity) {
            adapter.detailAudio(event)
        } else {
            adapter.feedAudio(event)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioStateEvent(event: AudioSpeedEvent) {
        Log.d("MyEventBus", "${javaClass.name} AudioSpeedEvent $event")
        if (activity is CoterieDetailActivity || activity is DailySubjectActivity) {
            adapter.detailAudioSpeed(event)
        } else {
            adapter.feedAudioSpeed(event)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun topicActionEvent(event: TopicOperationEvent) {
        Log.d("MyEventBus", "${javaClass.name} TopicOperationEvent $event")
        // Notice and highlight changes replace the topic whole. Like, share, favorite, comment,
        // read, remark and label changes go through the matching bus* function to update only that
        // part. Other operations are ignored.
        when (event.operation) {
            TopicOperation.DELETE -> {
                // After removal, decorations are recomputed 500 ms later so spacing around the gap
                // is redrawn, and a CommonHelper event is posted.
                adapter.deleteTopic(event.topic) {
                    view?.findViewById<RecyclerView>(R.id.recyclerView)?.postDelayed(
                        {
                            view?.findViewById<RecyclerView>(R.id.recyclerView)
                                ?.invalidateItemDecorations()
                        }, 500
                    )
                    EventBus.getDefault().post(CommonHelper())
                }
            }
            TopicOperation.SET_NOTICE, TopicOperation.CANCEL_NOTICE,
            TopicOperation.SET_AREA_NOTICE, TopicOperation.CANCEL_AREA_NOTICE -> {
                adapter.updateTopicInPlace(event.topic)
            }
            TopicOperation.LIKE, TopicOperation.UN_LIKE -> {
                adapter.updateTopicWith(event.topic, Topic::busLike)
            }
            TopicOperation.SHARE -> {
                adapter.updateTopicWith(event.topic, Topic::busShare)
            }
            TopicOperation.FAVORITE, TopicOperation.UN_FAVORITE -> {
                adapter.updateTopicWith(event.topic, Topic::busFavorite)
            }
            TopicOperation.ADD_COMMENT, TopicOperation.UPDATE_COMMENT,
            TopicOperation.DELETE_COMMENT -> {
                adapter.updateTopicWith(event.topic, Topic::busComment)
            }
            TopicOperation.VOTE -> {
                // Skipped when event.progress equals the host activity's hash code (0 when
                // detached), so a vote raised by this same activity is not applied twice.
                if ((activity?.hashCode() ?: 0) != event.progress) {
                    adapter.updateTopicInPlace(event.topic)
                }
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
            else -> {}
        }

        // After a like or a new comment on the card at the last position, the list scrolls 200 px
        // after 500 ms so the grown card stays in view.
        if (event.operation == TopicOperation.LIKE || event.operation == TopicOperation.ADD_COMMENT) {
            val topic =
                adapter.a().filterIsInstance<Topic>().find { it.id == event.topic.id }
            if (topic != null && adapter.a(topic) == adapter.itemCount - 1) {
                view?.findViewById<RecyclerView>(R.id.recyclerView)?.postDelayed({
                    view?.findViewById<RecyclerView>(R.id.recyclerView)?.smoothScrollBy(0, 200) // 滚动到底部增加 item 时，停留距离
                }, 500)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: UploadEvent) {
        // Only a succeeded upload is handled; other statuses are dropped.
        if (event.status == UpLoad.succeed) {
            activity?.let {
                ToastUtils.show(it, event.message ?: "")
            }
            replaceTopic(event.topic)
        }
    }

    /**
     * A null topic is ignored. position ends at the index of the last card whose id matches the
     * uploaded topic, and stays -1 when no card matches, so nothing is placed.
     */
    private fun replaceTopic(topic: Topic?) {
        topic ?: return

        adapter.a().filterIsInstance<Empty>()
            .forEach { item -> adapter.c(item) }

        val oldTopic =
            adapter.a().filterIsInstance<Topic>().filter { it.id == topic.id }
        var position = -1
        oldTopic.forEach { old ->
            position = adapter.a().indexOf(old)
        }

        if (position != -1) {
            adapter.b(position, topic)
        }
    }

}
