/*
 * Loads topics page by page from the view model's myLike call and shows them in a RecyclerView
 * through a MoreAdapter that has a user card holder and a topic card holder, with topic card
 * clicks going to one shared listener. Clicks first check coterie membership through CoterieStore.
 * They then lead to comment entry (behind a permission request whose result is cached), like
 * toggling, the topic menu or a tip dialog. EventBus subscriptions keep cards in step with audio
 * playback, topic operations and finished uploads. Paging depends on the page counter and the
 * isLoading and loadMoreEnabled flags, which loadTopics updates on every path.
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
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.GetPermissionByNameResponse
import com.renrorel.coterie.common.event.Register
import com.renrorel.coterie.extension.stringOf as appString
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
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.extension.feedAudio
import com.renrorel.coterie.extension.feedAudioSpeed
import com.renrorel.coterie.extension.like
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.extension.topicMore as showTopicMenu
import com.renrorel.coterie.extension.unLike
import com.renrorel.coterie.extension.updateTopic as updateTopicInPlace
import com.renrorel.coterie.extension.updateTopic as updateTopicWith
import com.renrorel.coterie.model.Empty
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.common.CommonHelper
import com.renrorel.coterie.ui.home.coterie.TopicOperation
import com.renrorel.coterie.ui.home.coterie.TopicOperationEvent
import com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.coterie.ui.home.coterie.feed.topic.TopicsViewModel
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.PermissionViewModel as PermissionsViewModel
import com.renrorel.coterie.ui.home.coterie.label.LabelChangeEvent
import com.renrorel.coterie.ui.home.coterie.punch.DailySubjectActivity
import com.renrorel.coterie.ui.media.audio.AudioSpeedEvent
import com.renrorel.coterie.ui.media.audio.AudioStateEvent
import com.renrorel.coterie.ui.service.UpLoad
import com.renrorel.coterie.ui.service.UploadEvent
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.utils.scroll.AutoPlayVideoHelper
import com.renrorel.coterie.widget.ItemSpaceDecoration
import com.renrorel.coterie.widget.card.TopicCardHolder
import com.renrorel.coterie.widget.card.UserCardViewHolder2
import com.renrorel.coterie.widget.diff.MixedItemDiffCallback
import com.renrorel.coterie.widget.dialog.QuickCommentDialog
import com.renrorel.coterie.widget.dialog.ToTaDialog
import com.shuyu.gsyvideoplayer.GSYVideoManager
import kotlinx.android.synthetic.main.fragment_profile_topic.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UserLikeFragment : AppBaseFragment() {
  override fun getRegister(): Register = Register.CD

  /**
   * Lazy, so the ViewModel is created on first use and scoped to this fragment's own
   * viewModelStore.
   */
  private val topicViewModel by lazy {
    ViewModelProvider(viewModelStore, TopicsViewModel.TopicsViewModelFactory())
        .get(TopicsViewModel::class.java)
  }

  /**
   * Falls back to an empty string when the argument is absent. An empty value sets favorite to
   * true on every loaded topic and passes in_coterie false to the topic card holder.
   */
  private val identifier: String by lazy {
    arguments?.getString("identifier") ?: ""
  }
  /**
   * Built when the fragment is constructed, so autoPlayVideoHelper and the click listener can
   * refer to it before onActivityCreated sets up the list.
   */
  private val adapter = com.werb.library.MoreAdapter()
  private val autoPlayVideoHelper by lazy { AutoPlayVideoHelper(adapter) }

  private val permissionViewModel by lazy {
    ViewModelProviders
        .of(this, PermissionsViewModel.PermissionViewModelFactory())
        .get(PermissionsViewModel::class.java)
  }

  /**
   * Set by the first successful comment permission callback so later comment clicks skip the
   * request; nothing here resets it.
   */
  private var permissionResponse: GetPermissionByNameResponse? = null
  private val clickListener = object : com.werb.library.action.MoreClickListener() {
    override fun onItemClick(view: View, position: Int) {
      // Everything except the topic menu needs the user to be a member of the coterie
      if (view.id != R.id.moreTopic && CoterieStore.getCoterie(identifier)?.me == null) {
        // Without a context the join prompt is skipped, but the click is still dropped by the
        // return below.
        context?.let { it1 ->
          LogUtils.promptJoin(
            it1,
            identifier
          )
        }
        return
      }
      // May be null; the menu receives it as is, and the tip dialog then gets an empty targetId.
      val coterie = CoterieStore.getCoterie(identifier)?.space

      when (view.id) {
        R.id.commentActionLayout -> {
          // When shouldIntercept returns true the click ends here with no comment flow.
          if (LogUtils.shouldIntercept(requireActivity() as AppCompatActivity)) return
          // The safe cast yields null for a non-Topic tag. A null topic then ends in
          // checkCommentPermission's open-area branch or at the topic?.id return in openComment.
          val topic = view.tag as? Topic
          if (permissionResponse != null)
            openComment(permissionResponse!!, topic)
          else
            checkCommentPermission(topic)
        }
        R.id.likeImageLayout    -> {
          // Unlike the comment and tip branches, this cast throws if the tag is not a Topic.
          val topic = view.tag as Topic
          CoterieStore
              .getCoterie(identifier)
              ?.me
              ?.let { user ->
                if (topic.liked) {
                  // The card is redrawn first with the payload from unLike or like, and only then
                  // is the request sent, so the UI changes before any server answer.
                  adapter.notifyItemChanged(position, topic.unLike(user))
                  likeTopic(topic)
                } else {
                  adapter.notifyItemChanged(position, topic.like(user))
                  cancelLike(topic)
                }
              }
        }
        R.id.moreTopic          -> {
          val topic = view.tag as Topic
          activity?.let { activity ->
            showTopicMenu(activity, topic, coterie)
          }
        }
        R.id.tipActionLayout    -> {
          if (LogUtils.shouldIntercept(requireActivity() as AppCompatActivity)) return
          val topic = view.tag as? Topic

          topic?.run {
            // Runs only when the tag was a Topic; the dialog is shown on the child fragment
            // manager.
            ToTaDialog.newInstance().apply {
              targetId = coterie?.identifier ?: ""
              this.topic = topic
            }.show(
                childFragmentManager,
                "dialog"
            )
          }
        }

      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // The view is inflated from the activity's inflater with attachToRoot false, leaving
    // attachment to the fragment manager.
    return LayoutInflater.from(activity)
        .inflate(
            R.layout.fragment_profile_topic,
            container,
            false
        )
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // Runs once the view exists, because recyclerView is the synthetic view from
    // fragment_profile_topic; the load at the end uses the adapter set up in the calls before it.
    recyclerView
        .addOnScrollListener(loadMoreListener)
    recyclerView
        .addItemDecoration(ItemSpaceDecoration())
    adapter.e()
    adapter
        .a(
            com.werb.library.link.RegisterItem(
                R.layout.layout_user_profile_card,
                UserCardViewHolder2::class.java
            )
        )
    adapter
        .a(
            com.werb.library.link.RegisterItem(
              R.layout.layout_view_coterie_feed,
              TopicCardHolder::class.java,
              clickListener,
              mapOf("in_coterie" to identifier.isNotEmpty())
            )
        )

    adapter.a(recyclerView)
    adapter.c()
    loadTopics()
  }

  private fun cancelLike(topic: Topic) {
    // Both helpers call toggleLike with the same identifier and topic; only the flag differs, true
    // here and false in likeTopic.
    topicViewModel.toggleLike(identifier, topic, true)
  }

  private fun likeTopic(topic: Topic) {
    topicViewModel.toggleLike(identifier, topic, false)
  }

  private fun checkCommentPermission(topic: Topic?) {
    val coterie = CoterieStore.getCoterie(identifier)
    // Open areas scope the request to the topic's partition. A null topic or partition_id returns
    // before any request is made, while other coteries ask by permission name alone.
    if (coterie?.isOpenArea == true)
      permissionViewModel.requestAuthorization(
          identifier,
          topic?.partition_id ?: return, Permissions.create_comment.name
      ) {
        // Both branches cache the response before opening comment entry, so the next click goes
        // straight to openComment.
        permissionResponse = it
        openComment(it, topic)
      }
    else
      permissionViewModel.requestAuthorization(
          identifier,
          permission = Permissions.create_comment.name
      ) {
        permissionResponse = it
        openComment(it, topic)
      }
  }

  private fun openComment(it: GetPermissionByNameResponse?, topic: Topic?) {
    // A null response ends the flow without feedback. A topic with comments_count 0 opens the
    // quick dialog; a topic with, say, 3 comments opens the detail activity with the emoticon
    // panel.
    if (it == null) return
    if (topic != null && topic.comments_count == 0) {
      val dialog = QuickCommentDialog.newInstance()
      dialog.coterieId = identifier
      dialog.topic = topic
      dialog.show(childFragmentManager, "dialog")
    } else CoterieDetailActivity.start(
        requireActivity(),
        identifier,
        topic?.id ?: return,
        showEmoticon = true
    )
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Only a successful result for publishRequestCode shows the toast; other results are ignored.
    if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.publishRequestCode) {
      ToastUtils.show(appString(R.string.publish_is_now))
    }
  }

  override fun setUserVisibleHint(isVisibleToUser: Boolean) {
    super.setUserVisibleHint(isVisibleToUser)
    if (isVisibleToUser) {
      LogUtils.log(
          "AutoPlay",
          "${this::class.java.name}  onResume"
      )
      // When the fragment becomes visible, autoplay runs after a 500 ms delay on the main thread.
      // recyclerView is null-checked because the view may be gone by then. When hidden,
      // GSYVideoManager.onPause is called instead.
      GlobalScope.launch(Dispatchers.Main) {
        delay(500)
        recyclerView?.let {
          autoPlayVideoHelper.autoPlay(it)
        }
      }
    } else {
      LogUtils.log(
          "AutoPlay",
          "${this::class.java.name}  onPause"
      )
      GSYVideoManager.onPause()
    }
  }


  private fun loadTopics() {
    // The subscribe lambdas are, in order, the success, error and completion handlers. The
    // subscription is bound to this fragment's lifecycle through RequestHelper.
    RequestHelper.bindLifecycle(
        topicViewModel.myLike(
            page,
            identifier = identifier
        )
            .subscribe(
                {
                  spaceData ->
                  loadMoreEnabled = spaceData.meta.more

                  spaceData.topics.forEach {
                    // favorite depends only on whether identifier is empty; showComment is cleared
                    // for every loaded topic.
                    it.favorite = identifier.isEmpty()
                    it.showComment = false
                  }
                  if (spaceData.topics.isNotEmpty()) {
                    // Page 1 goes through adapter.a at index 0 with MixedItemDiffCallback and then
                    // scrolls to the top. Later pages go through adapter.b.
                    if (page == 1) {
                      adapter.a(
                          0,
                          spaceData.topics,
                          MixedItemDiffCallback::class.java
                      )
                      recyclerView.post {
                        recyclerView.scrollToPosition(0)
                      }
                    } else {
                      adapter.b(spaceData.topics)
                    }
                    // The page advances only when topics arrive. For example, page 1 with ten
                    // topics moves to 2, while an empty response leaves page unchanged so the next
                    // load asks for it again.
                    page++
                  }
                },
                {
                  (view?.parent?.findRefreshLayout())?.isRefreshing = false
                  // Clearing isLoading on error lets a later scroll or retry start a new load.
                  isLoading = false
                },
                {
                  // The Empty placeholder, 450 dp tall, is added only when the adapter holds no
                  // items at all.
                  if (adapter.itemCount == 0) {
                    adapter.b(
                        Empty(
                            R.drawable.icon_empty_topic,
                            activity?.resString(R.string.empty_topic_like),
                            activity?.dp2px(450f)
                        )
                    )
                  }
                  (view?.parent?.findRefreshLayout())
                      ?.run {
                        isRefreshing = false
                      }
                  // Posted so decorations are recomputed after the new items are laid out.
                  recyclerView
                      .post {
                        recyclerView
                            .invalidateItemDecorations()
                      }
                  isLoading = false
                }
            ),
        this
    )
  }

  override fun onScrolled2(
    recyclerView: RecyclerView,
    dx: Int,
    dy: Int
  ) {
    super.onScrolled2(recyclerView, dx, dy)
    // Autoplay reacts only to vertical movement, but LabelChangeEvent is posted on every call,
    // even when dy is 0.
    if (null != recyclerView && dy != 0) {
      autoPlayVideoHelper.onScroll(recyclerView)
    }
    EventBus.getDefault().post(LabelChangeEvent(dy))
  }

  /**
   * The flag is set before reloading and cleared when the load completes or fails.
   */
  override fun onLoadMoreRetry() {
    isLoading = true
    loadTopics()
  }

  /**
   * Walks up the parent chain recursively and returns the first SwipeRefreshLayout, or null at the
   * root if none is found.
   */
  private fun ViewParent?.findRefreshLayout(): SwipeRefreshLayout? {
    if (this == null) return null else if (this is SwipeRefreshLayout) return this else return this.parent.findRefreshLayout()
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun audioStateEvent(event: AudioStateEvent) {
    Log.d("MyEventBus", this::class.java.name + " AudioStateEvent" + " " + event)
    // Detail audio handlers are used when hosted in CoterieDetailActivity or DailySubjectActivity,
    // and feed handlers in any other activity.
    if (activity is CoterieDetailActivity || activity is DailySubjectActivity)
      adapter.detailAudio(event)
    else
      adapter.feedAudio(event)
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun audioSpeedEvent(event: AudioSpeedEvent) {
    Log.d("MyEventBus", this::class.java.name + " AudioSpeedEvent" + " " + event)
    if (activity is CoterieDetailActivity || activity is DailySubjectActivity)
      adapter.detailAudioSpeed(event)
    else
      adapter.feedAudioSpeed(event)
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun topicActionEvent(event: TopicOperationEvent) {
    Log.d("MyEventBus", this::class.java.name + " TopicOperationEvent" + " " + event)
    // updateTopicInPlace and updateTopicWith are both aliases of the same updateTopic extension.
    // Calls with a Topic function reference such as busLike resolve to the overload taking that
    // function, and calls with the topic alone use the other overload. Operations not listed are
    // ignored.
    when (event.operation) {
      TopicOperation.DELETE                                                        ->
        adapter.deleteTopic(
            event.topic,
            {
              // After the delete callback runs, item decorations are redrawn after 500 ms, and a
              // CommonHelper instance is posted on the default EventBus.
              recyclerView?.postDelayed(
                  {
                    recyclerView
                        ?.invalidateItemDecorations()
                  },
                  500
              )
              EventBus.getDefault().post(CommonHelper())
            }
        )
      TopicOperation.SET_AREA_NOTICE, TopicOperation.CANCEL_AREA_NOTICE,
      TopicOperation.SET_NOTICE, TopicOperation.CANCEL_NOTICE                      ->
        adapter.updateTopicInPlace(event.topic)
      TopicOperation.LIKE, TopicOperation.UN_LIKE                                  ->
        adapter.updateTopicWith(event.topic, Topic::busLike)
      TopicOperation.SHARE                                                         ->
        adapter.updateTopicWith(event.topic, Topic::busShare)
      TopicOperation.FAVORITE, TopicOperation.UN_FAVORITE                          ->
        adapter.updateTopicWith(event.topic, Topic::busFavorite)
      TopicOperation.ADD_COMMENT, TopicOperation.UPDATE_COMMENT, TopicOperation.DELETE_COMMENT ->
        adapter.updateTopicWith(event.topic, Topic::busComment)
      TopicOperation.READ                                                          ->
        adapter
            .updateTopicWith(event.topic, Topic::busRead)

      TopicOperation.DELETE_NOTE_REMARK                                            ->
        adapter.updateTopicWith(event.topic,
                                    Topic::busRemark
        )
      TopicOperation.NOTE_HIGHLIGHT, TopicOperation.NOTE_UN_HIGHLIGHT              ->
        adapter.updateTopicInPlace(event.topic)
      TopicOperation.UPDATE_LABEL                                                  ->
        adapter.updateTopicWith(event.topic, Topic::busLabel)
      else                                                                         -> {
      }
    }
    // Only LIKE and ADD_COMMENT get this check. The topic is matched by id, and if none matches
    // the method returns. If the adapter's index for it equals itemCount - 1, for example 7 of 8
    // items, the list scrolls down 200 px after 500 ms.
    if (event.operation == TopicOperation.LIKE || event.operation == TopicOperation.ADD_COMMENT) {
      val toptic = adapter
          .a()
          .filterIsInstance<Topic>()
          .filter { it.id == event.topic.id }
          .firstOrNull() ?: return
      if (adapter.a(toptic) == adapter.itemCount - 1) {
        recyclerView
            ?.postDelayed(
                {
                  recyclerView
                      ?.smoothScrollBy(
                          0,
                          200
                      )
                },
                500
            )
        return
      }
    }
  }

  // 在主线程中执行
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onMessageEvent(event: UploadEvent) {

    // Only the succeed state is handled: a tip with the message (empty if null) is shown, then the
    // uploaded topic is passed to updateTopic.
    if (event.state == UpLoad.succeed) {
      activity?.run {
        LogUtils.showTip(
          this,
          event.message ?: "",
          0
        )
      }

      updateTopic(event.topic)
    }
  }

  private fun updateTopic(topic: Topic?) {
    // A null topic is ignored.
    topic ?: return

    // Every Empty item is passed to adapter.c before the lookup, and the index below is read from
    // the adapter's list after those calls.
    adapter
        .a()
        .filterIsInstance<Empty>()
        .forEach { adapter.c(it) }
    // Takes the index of the last Topic whose id matches, or -1 when none matches, in which case
    // nothing else happens.
    val index = adapter
        .a()
        .filterIsInstance<Topic>()
        .filter { it.id == topic.id }
        .map { adapter.a().indexOf(it) }
        .lastOrNull() ?: -1
    if (index != -1) {
      adapter.b(
          index,
          topic
      )
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

}
