package com.renrorel.coterie.ui.home.coterie.feed

import android.os.MessageQueue
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.extension.addChildSpace
import com.renrorel.coterie.extension.addLiveCardInfo
import com.renrorel.coterie.extension.removeChildSpace
import com.renrorel.coterie.extension.removeLiveCard
import com.renrorel.coterie.extension.addNotices
import com.renrorel.coterie.extension.addPunchActivity
import com.renrorel.coterie.extension.setVisible as visible
import com.renrorel.coterie.extension.visible
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.LabelType
import com.renrorel.coterie.model.Notices
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.model.Role
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.model.vo.ChildSpace
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.ServerThrowable
import com.renrorel.coterie.network.req.PunchReq
import com.renrorel.coterie.store.LiveMinimizeStore as LiveLiveDispatcher
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.home.coterie.feed.topic.TopicPublishEvent
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.CoterieFeedViewModel
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.CoterieUiAction
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.PermissionViewModel
import com.renrorel.coterie.ui.editor.viewmodel.TopicEditorRepository
import com.renrorel.coterie.ui.home.coterie.live.data.Public
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.DESView
import com.renrorel.coterie.widget.FloatDESView
import com.renrorel.coterie.widget.LabelFrame
import com.renrorel.coterie.widget.MenuPopup
import com.renrorel.coterie.widget.dialog.signin.SignInViewModel
import com.werb.library.a_2
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

/**
 * 圈子主页的 Fragment
 */
class CoterieFragment : AppBaseFragment(), DESView.Callback, FloatDESView.Callback,
    MenuPopup.Item.Listener, CoroutineScope {

    private val labels: MutableList<Label> = mutableListOf()

    private var pageIndex: Int = 0
    private var coterieId = 0L
    private var hasChildSpace: Boolean = false

    private lateinit var identifier: String
    private lateinit var adapter: a_2
    private lateinit var signInModel: SignInViewModel
    private var pendingToast: String? = null
    private lateinit var mPermissionViewModel: PermissionViewModel
    private lateinit var editorViewModel: TopicEditorRepository
    private lateinit var layoutListener: ViewTreeObserver.OnGlobalLayoutListener
    private lateinit var labelAdapter: a_2
    private var forceRefresh: Boolean = false
    companion object Factory {
        fun create(): CoterieFragment = CoterieFragment()

        class FragmentIdleHandler(private val weakReference: WeakReference<CoterieFragment>) :
            MessageQueue.IdleHandler {
            override fun queueIdle(): Boolean {
                Log.d("CoterieFragment", "queueIdle")
                weakReference.get()?.refreshCoterieDetail()
                // Returning false removes this handler after one run, so the detail refresh
                // happens once per idle. The weak reference stops a queued handler from keeping
                // the fragment alive, and nothing runs if the fragment has been collected.
                return false;
            }
        }
    }

    private fun updatePinnedLabels(it: CoterieDetailResponse) {
        toggleLabelVisibility(it.pinned_labels)
        // An empty pinned_labels list leaves the current labels and adapters untouched.
        if (it.pinned_labels.isNotEmpty()) {
            labels.clear()
            labels.addAll(it.pinned_labels)
            mPermissionViewModel.requestAuthorization(
                identifier,
                null,
                Permissions.edit_pinned_label.name,
                true
            ) { p ->
                if (p.is_authorized) {
                    // The label with id "-1" is a marker entry that is only kept when the user may
                    // edit pinned labels. It is appended at most once and dropped again when
                    // authorization is refused.
                    val label =
                        labels.firstOrNull { l -> l.id == "-1" }
                    if (label == null) {
                        val addLabel = Label("-1", "", Role.admin, 0)
                        addLabel.type_name = LabelType.invalid.name
                        labels.add(addLabel)
                        labelAdapter.b(labels.last())
                    }
                } else {
                    val label =
                        labels.firstOrNull { l -> l.id == "-1" }
                    if (label != null) {
                        labels.remove(label)
                        labelAdapter.c(label)
                    }
                }
            }
            // A pageIndex outside the new list falls back to the first label. For example, with 3
            // labels and pageIndex 5, label 0 is marked.
            val selectedPosition = if (pageIndex < labels.size) pageIndex else 0
            // A single pinned label is never marked as clicked.
            if (labels.size > 1) {
                labels[selectedPosition].clicked = true
            }
            labelAdapter.c()
            labelAdapter.b(labels as List<Label>)
            // In an open area the label bar is hidden; otherwise the layout listener is attached
            // so the label row can react once laid out.
            if (it.isOpenArea) {
                val labelUp = requireView().findViewById<RelativeLayout>(R.id.labelUpLayout)
                labelUp.visible(false)
            } else {
                val labelFrameRv = requireView().findViewById<RecyclerView>(R.id.labelRecycleView)
                labelFrameRv.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
            }
        }
    }

    private fun switchLabel(topic: Topic) {
        val firstLabel =
            topic.labels?.asSequence()?.filter {
                it.type_name != LabelType.invalid.name
            }?.firstOrNull()
        // getOrNull gives null for an out-of-range pageIndex, and the method then returns without
        // posting any event.
        val currentSelectLabel = labels.getOrNull(pageIndex)
        if (labels.isEmpty()) {
            return
        }
        if (currentSelectLabel == null) {
            return
        }
        val frame = requireView().findViewById<LabelFrame>(R.id.multiFlowLayout)
        if (frame.visibility == View.VISIBLE) {
            // With no valid label on the topic and the first tab selected, the event is posted
            // directly without switching labels.
            if (firstLabel != null || pageIndex != 0) {
                if (firstLabel != null && firstLabel.id == currentSelectLabel.id) {
                    EventBus.getDefault().post(TopicPublishEvent(identifier, topic))
                } else {
                    // If the topic's label is not among the pinned labels, selection falls back to
                    // index 0.
                    val index = labels.firstOrNull { label ->
                        label.id == firstLabel?.id
                    }?.let<Label, Int> { labels.indexOf(it) } ?: 0
                    selectLabel(index)
                    val desView: DESView = requireView().findViewById(R.id.desView)
                    if (desView.tabPos == 0) {
                        // On tab 0 the event and re-sort wait 1200 ms after the label switch,
                        // inside the fragment's coroutine scope.
                        launch {
                            delay(1200)
                            EventBus.getDefault().post(TopicPublishEvent(identifier, topic))
                            onSortChanged(true)
                        }
                    } else {
                        EventBus.getDefault().post(TopicPublishEvent(identifier, topic))
                    }
                }
            } else {
                EventBus.getDefault().post(TopicPublishEvent(identifier, topic))
            }
        } else {
            EventBus.getDefault().post(TopicPublishEvent(identifier, topic))
        }
        val desView: DESView = requireView().findViewById(R.id.desView)
        // On tab 1 the pager returns to page 0 and re-sorts after the same 1200 ms delay.
        if (desView.tabPos == 1) {
            launch {
                delay(1200)
                val feedsViewPager =
                    view?.findViewById<TopicViewPager>(R.id.feedsViewPager)
                feedsViewPager?.setCurrentItem(0)
                onSortChanged(true)
            }
        }


    }

    // 获取空间动态
    private fun requestPunchActivity() {
        val disposable = PunchReq.requestActivity(identifier)
            .a(RequestHelper.applySchedulers())
            .a(RequestHelper.checkSpaceState(identifier, true, false))
            .a({
                loadPunchActivity(it)
            }, { t ->
                if (t is ServerThrowable) {
                    // Error code "-1" is treated as "no activity" and still updates the list
                    // through loadPunchActivity(null). Other server errors only show a toast, and
                    // non-server errors are ignored.
                    if (t.errorResponse.error.code != "-1") {
                        ToastUtils.show(t.errorResponse.error.message)
                    } else {
                        loadPunchActivity(null)
                    }
                }
            })
        // Binding the subscription to this fragment's lifecycle disposes it with the fragment.
        RequestHelper.bindLifecycle(disposable, this)
    }

    // 响应空间动态
    private fun loadPunchActivity(activity: SpaceActivity?) {
        launch {
            // The activity is added 400 ms later, not immediately.
            delay(400)
            LogUtils.log("loadPunchActivity")
            if (activity != null) {
                outputAdapter.addPunchActivity(activity)
            } else {
                outputAdapter.addPunchActivity()
            }
        }
    }

    private fun refreshCoterieFeed(init: Boolean) {
        // forceRefresh is set before dispatch so the feed result handling can see whether this was
        // an initial load.
        forceRefresh = init
        val viewModel: CoterieFeedViewModel = getFeedViewModel()

        viewModel.dispatch(identifier, CoterieUiAction.updateCoterieFeed)

    }

    private fun updateChildSpace(it: CoterieDetailResponse) {
        // A partitions_count of zero removes any child-space entry from the list.
        hasChildSpace = it.partitions_count > 0
        Log.d("childspace", " hasChildSpace $hasChildSpace");
        if (hasChildSpace) {
            val childSpace =
                ChildSpace(
                    it.partitions_count,
                    it.partitions
                )
            adapter.addChildSpace(childSpace)
        } else {
            adapter.removeChildSpace()
        }
    }

    private fun updateLiveCard(it: Public?) {
        Log.d("liveCardInfo", " hasLiveCard ${it != null}");
        if (it != null) {
            // The live card is removed when the live can refresh inspection and the status is
            // neither 2 nor 4; otherwise it is shown.
            if (LiveLiveDispatcher.isMinimized(it.liveId) && it.status != 2 && it.status != 4) {
                adapter.removeLiveCard()
            } else {
                adapter.addLiveCardInfo(it)
            }
        } else {
            adapter.removeLiveCard()
        }
    }

    private fun updateNoticeTopics(it: CoterieDetailResponse) {
        val topics = it.notice_topics
        // A null notice_topics leaves the existing notices unchanged.
        topics?.let { noticeTopics ->
            val notices = Notices(noticeTopics, true, it.notice_topics_count)
            adapter.addNotices(notices)
        }
    }

    override fun onResume() {
        super.onResume()
        LogUtils.log(this::class.java.simpleName, "onResume")
        if (!pendingToast.isNullOrEmpty()) {
            ToastUtils.show(pendingToast)
            // Resetting to "" makes the pending toast show only once; isNullOrEmpty treats "" like
            // null.
            pendingToast = ""
        }
    }
}
