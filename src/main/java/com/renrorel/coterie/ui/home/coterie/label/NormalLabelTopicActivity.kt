/*
 * Shows one coterie's topics under a single label, paged from TopicRequest into the inherited
 * adapter with pull-to-refresh and load-more driven by pageIndex. The coterie is read from
 * SingleCoterie once in onCreate and then kept current from an observed stream, and every request
 * below needs its identifier. Post, like, comment, tip, menu and avatar taps go through
 * PermissionsViewModel or TopicsViewModel before opening the editor, a comment dialog or the
 * detail screen. EventBus subscribers reload after login and merge successfully uploaded topics
 * into the list.
 */
package com.renrorel.coterie.ui.home.coterie.label

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.View

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.room.EmptyResultSetException

import com.renrorel.coterie.AreaCache
import com.renrorel.coterie.NoPermissionMsg
import com.renrorel.coterie.R
import com.renrorel.coterie.CoterieStore as SingleCoterie
import com.renrorel.coterie.api.request.GetPermissionByNameResponse
import com.renrorel.coterie.extension.colorOf as colorRes
import com.renrorel.coterie.extension.dimenOf as dimenRes
import com.renrorel.coterie.extension.drawableOf as drawableRes
import com.renrorel.coterie.extension.insertTopic
import com.renrorel.coterie.extension.like
import com.renrorel.coterie.extension.loadNoPermissionTopic
import com.renrorel.coterie.extension.topicMore as showTopicMenu
import com.renrorel.coterie.extension.stringOf as stringRes
import com.renrorel.coterie.extension.unLike
import com.renrorel.coterie.extension.setVisible as visible
import com.renrorel.coterie.extension.visible
import com.renrorel.coterie.model.AttachmentVideo
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Empty
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.Partition
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.network.ServerThrowable
import com.renrorel.coterie.network.applySchedulers
import com.renrorel.coterie.network.disposeWith
import com.renrorel.coterie.network.handleServerError
import com.renrorel.coterie.network.req.TopicRequest
import com.renrorel.coterie.AppEvents.post as postEvent
import com.renrorel.coterie.ui.base.BaseTopicActivity
import com.renrorel.coterie.ui.common.ProfileActivity
import com.renrorel.coterie.ui.editor.NewEditorActivity
import com.renrorel.coterie.ui.editor.viewmodel.TopicEditorViewModel
import com.renrorel.coterie.ui.editor.viewmodel.ParseVideoViewModel
import com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.coterie.ui.home.coterie.feed.topic.TopicsViewModel
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.coterie.ui.home.coterie.search.CoterieSearchActivity
import com.renrorel.coterie.ui.login.LoginSuccessEvent
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.ui.media.video.VideoFullActivity
import com.renrorel.coterie.ui.service.UpLoad
import com.renrorel.coterie.ui.service.UploadEvent
import com.renrorel.coterie.utils.ActivityResultHelper
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils.isFastClick as isFastClick
import com.renrorel.coterie.utils.LogUtils.interceptGuest as needLogin
import com.renrorel.coterie.utils.show as showToast
import com.renrorel.coterie.utils.show as toast
import com.renrorel.coterie.widget.ItemSpaceDecoration
import com.renrorel.coterie.widget.card.TopicCardHolder
import com.renrorel.coterie.widget.dialog.QuickCommentDialog
import com.renrorel.coterie.widget.dialog.ToTaDialog
import com.renrorel.coterie.widget.diff.MixedItemDiffCallback
import com.renrorel.coterie.widget.loading.LoadingRegistry.LoadingState
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.Serializable

import kotlinx.android.synthetic.main.activity_label_topic.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NormalLabelTopicActivity : BaseTopicActivity() {

    /**
     * The label extra is required: if it is missing, the cast throws on first access, and that
     * happens in setupViews during onCreate.
     */
    private val label by lazy { intent.getSerializableExtra("label") as Label }
    /**
     * A null partitionId lists topics without a partition filter and makes the post button check
     * create_topic for the whole coterie instead of one partition.
     */
    private val partitionId by lazy { intent.getStringExtra(IntentKeys.partitionId) }
    private val identifier by lazy { intent.getStringExtra(IntentKeys.identifier) }
    /**
     * Stays null until SingleCoterie has the coterie; the network paths below return early or pass
     * "" while it is null.
     */
    private var coterie: Coterie? = null
    /**
     * Holds the last successful create_comment response so later comment taps can skip the
     * request.
     */
    private var permissionResponse: GetPermissionByNameResponse? = null
    /**
     * Set only on open-area coteries; while it stays null, the cached response is reused for a
     * topic in any partition.
     */
    private var permissionPartitionId: String? = null
    private val permissionVM by lazy {
        ViewModelProviders.of(this, PermissionsViewModel.PermissionsViewModelFactory()).get(PermissionsViewModel::class.java)
    }
    private val topicModel by lazy {
        ViewModelProviders.of(this).get(TopicEditorViewModel::class.java)
    }
    private val topicViewModel by lazy {
        ViewModelProvider(viewModelStore, TopicsViewModel.TopicsViewModelFactory()).get(TopicsViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_label_topic)

        // Read before setupViews so the title, post button, theme colors and adapter registration
        // can use it; if it is null here, those keep their defaults.
        coterie = SingleCoterie.getCoterie(identifier)?.space

        setupViews()

        // Refresh restarts at page 1 so that loadTopics replaces the list instead of adding to it.
        refresh.setOnRefreshListener {
            pageIndex = 1
            loadTopics()
        }

        SingleCoterie.observeCoterie(identifier)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { it?.let {
                // Each emission with a non-null space replaces the coterie, so later requests see
                // current membership.
                it.space?.let { space ->
                    val wasMissing = coterie == null
                    coterie = space
                    // Shows the post button once the user is a member, except on labels containing
                    // the fixed text that setupViews also checks; this path never hides it again.
                    if (coterie?.me != null && !CoterieTextUtils.replaceEmTags(label.name).contains("打卡笔记")) {
                        fabLayout.visible(true)
                    }
                    // The loadTopics call in setupViews sent nothing while the coterie was null,
                    // so the first real load happens here when the coterie arrives late.
                    if (wasMissing) {
                        pageIndex = 1
                        loadTopics()
                    }
                }
            } }.disposeWith(this)

        val parseViewModel by lazy { ViewModelProvider(this).get(ParseVideoViewModel::class.java) }
        with(parseViewModel) {
            // A non-null parseStatus means the video could not be parsed; resetting it to null
            // lets the null guard skip a replay when LiveData re-delivers its last value to a new
            // observer.
            parseStatus.observe(this@NormalLabelTopicActivity, androidx.lifecycle.Observer {
                it ?: return@Observer

                showToast(stringRes(R.string.video_play_failed))
                parseStatus.value = null
            })

            parseResult.observe(this@NormalLabelTopicActivity, androidx.lifecycle.Observer {
                it ?: return@Observer

                // Splits the parsed result into the source url and the parsed video, then copies
                // cover, url and duration into an AttachmentVideo for the full-screen player.
                val (url, v) = it
                val video = AttachmentVideo()
                video.cover = v.cover
                video.url = v.url
                video.duration = v.duration

                VideoFullActivity.start(this@NormalLabelTopicActivity, url, v.url.orEmpty(), VideoFullActivity.FEED_SOURCE, video)
                parseResult.value = null
            })
        }
    }

    private fun setupViews() {
        toolbar.apply {
            setNavigationIcon(drawableRes(R.drawable.svg_back_dark))
            setNavigationOnClickListener { finish() }
            inflateMenu(R.menu.toolbar_search)
            setOnMenuItemClickListener {
                // Search is limited to topics of this coterie and label; while the coterie is null
                // an empty identifier is passed.
                CoterieSearchActivity.start(this@NormalLabelTopicActivity, CoterieSearchActivity.topicType,
                        coterie?.identifier ?: "",
                        labelId = label.id)

                true
            }
        }

        with(CoterieTextUtils.replaceEmTags(label.name)) {
            // Makes the title start with exactly one "#": "foo" becomes "#foo" and "#foo" stays as
            // it is.
            if (!this.startsWith("#")) {
                midTitle.text = "#$this"
            } else {
                midTitle.text = this
            }

            // no post button on check-in labels or for non-members
            if (this.contains("打卡笔记") || coterie?.me == null) {
                fabLayout.visible(false)
            }
        }

        // With a theme color, the refresh spinner takes that color and the button gets an oval
        // gradient from theme.covert(), layered under a transparent oval with a 1-dimen stroke so
        // the outline draws on top.
        coterie?.theme_color?.let { theme ->
            refresh.setColorSchemeColors(theme.color())
            val drawable = GradientDrawable()
            drawable.shape = GradientDrawable.OVAL
            drawable.colors = theme.covert()
            drawable.orientation = GradientDrawable.Orientation.LEFT_RIGHT

            val strokeDrawable = GradientDrawable()
            strokeDrawable.shape = GradientDrawable.OVAL
            strokeDrawable.setColor(Color.TRANSPARENT)
            strokeDrawable.setStroke(dimenRes(R.dimen.dimen_1), colorRes(R.color.black_text_8))
            fb.background = LayerDrawable(arrayOf(drawable, strokeDrawable))
        }

        fab.setOnClickListener {
            // Drops rapid repeated taps.
            if (isFastClick()) return@setOnClickListener

            coterie?.me?.let {
                // An expired membership blocks posting with a renew message; non-members have no
                // me and go straight to the permission check.
                if (it.expired) {
                    toast(stringRes(R.string.try_after_renew_pay))
                    return@setOnClickListener
                }
            }

            // With no partition, create_topic is checked for the whole coterie; otherwise the
            // partition comes from AreaCache, and a missing cache entry, partition or coterie
            // identifier makes the tap do nothing.
            when (val partitionId = this.partitionId) {
                null -> getTopicCreatePermission()

                else -> {
                    AreaCache.getArea(partitionId)?.let {
                        checkPostTopicPermission(coterie?.identifier ?: return@setOnClickListener,
                                it.partition ?: return@setOnClickListener)
                    }
                }
            }
        }

        recyclerView.addOnScrollListener(loadMoreListener)

        // Returning isRefreshing consumes touches on the list while a refresh runs, so scrolls and
        // card taps are blocked during a reload.
        recyclerView.setOnTouchListener { _, _ -> refresh.isRefreshing }
        recyclerView.addItemDecoration(ItemSpaceDecoration())
        adapter.e()
        // The identifier is fixed when the item type is registered, so if the coterie was null at
        // that point, cards keep "" even after it arrives.
        adapter.register(RegisterItem(R.layout.layout_view_coterie_feed, TopicCardHolder::class.java, clickListener,
                mapOf("identifier" to (coterie?.identifier ?: ""))))
        adapter.attachTo(recyclerView)

        loadTopics()
    }

    private fun loadTopics() {
        // The spinner is shown for every load, including later pages.
        if (!refresh.isRefreshing) {
            refresh.isRefreshing = true
        }

        // Without a coterie identifier no request is sent and the spinner set above stays on until
        // the observed coterie arrives and triggers loadTopics again.
        coterie?.identifier?.let { identifier ->
            TopicRequest.getTopicsList(identifier, pageIndex, labelId = label.id, partitionId = partitionId)
                .compose(applySchedulers())
                .compose(handleServerError(identifier, isTopic = true))
                .doFinally {
                    // doFinally runs after both success and error: an empty list gets the
                    // empty-state item and the spinner stops.
                    if (adapter.itemCount == 0) {
                        adapter.b(Empty(R.drawable.icon_empty_topic, stringRes(R.string.empty_topic)))
                    }
                    refresh.isRefreshing = false
                    hasMore = false
                }
                .subscribe({ response ->
                    loadMoreEnabled = response.meta.more

                    if (response.topics.isNotEmpty()) {
                        // For non-members, each topic is marked as a preview and given the coterie
                        // and its preview type, so cards render in preview form.
                        if (coterie?.me == null) {
                            response.topics.forEach {
                                it.preview = true
                                coterie?.let { space ->
                                    it.space = space
                                    it.previewType = space.preview
                                }
                            }
                        }

                        // Page 1 goes through a diff using MixedItemDiffCallback. pageIndex
                        // advances only when the page held topics, so an empty page requests the
                        // same index again on the next load.
                        when (pageIndex) {
                            1 -> adapter.a(0, response.topics, MixedItemDiffCallback::class.java)
                            else -> adapter.b(response.topics)
                        }
                        pageIndex++
                    }
                }) { err ->
                    if (err is ServerThrowable) {
                        // A no_permission error locks the screen: no-permission content, no post
                        // button, no refresh and no search, plus an event carrying the server's
                        // detail message when there is one. Other errors are not handled in this
                        // callback.
                        if (err.error.error.code == "no_permission") {
                            adapter.loadNoPermissionTopic()
                            fabLayout.visible(false)
                            refresh.isEnabled = false
                            toolbar.post {
                                toolbar.menu.findItem(R.id.action_search).isVisible = false
                            }
                            err.error.error.message_detail?.let {
                                postEvent(NoPermissionMsg(it))
                            }
                        }
                    }
                }
        }
    }

    private val clickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            when(view.id) {
                R.id.likeImageLayout -> {
                    // The card's tag holds the Topic. The payload from like(me) or unLike(me)
                    // updates the card first, then TopicsViewModel sends the change. Nothing
                    // happens unless SingleCoterie has a member entry for this coterie.
                    val topic = view.tag as Topic
                    coterie?.identifier?.let { SingleCoterie.getCoterie(it)?.me?.let { me ->
                        when(topic.liked) {
                            true -> {
                                adapter.notifyItemChanged(position, topic.unLike(me))
                                unlikeTopic(topic)
                            }
                            false -> {
                                adapter.notifyItemChanged(position, topic.like(me))
                                likeTopic(topic)
                            }
                        }
                    } }
                }

                R.id.commentActionLayout -> {
                    if (needLogin(this@NormalLabelTopicActivity)) return

                    val topic = view.tag as? Topic
                    // The first successful permission response is cached, so later comment taps
                    // in the same partition skip the request.
                    permissionResponse?.takeIf { permissionPartitionId == null || permissionPartitionId == topic?.partition_id }?.let {
                        openComment(it, topic)
                    } ?: run {
                        getCommentCreatePermission(topic)
                    }
                }

                R.id.tipActionLayout -> {
                    if (needLogin(this@NormalLabelTopicActivity)) return

                    val topic = view.tag as? Topic
                    // Opens the tip dialog with the coterie identifier ("" if there is none); a
                    // tag that is not a Topic does nothing.
                    topic?.let {
                        ToTaDialog.newInstance().apply {
                            this.targetId = coterie?.identifier ?: ""
                            this.topic = it
                        }.show(supportFragmentManager, "dialog")
                    }
                }

                R.id.moreTopic -> {
                    val topic = view.tag as Topic
                    showTopicMenu(this@NormalLabelTopicActivity, topic, coterie)
                }

                R.id.avatar -> {
                    ProfileActivity.start(this@NormalLabelTopicActivity, coterie?.identifier ?: "",
                            view.getTag(R.id.tag_profile_user_icon) as UserInfo)
                }
            }
        }
    }

    private fun checkPostTopicPermission(identifier: String, partition: Partition) {
        // openEditor runs from the callback given to getPermissionByName, with the check scoped to
        // this partition's id.
        permissionVM.getPermissionByName(identifier, partition.id, Permissions.create_topic.name) {
            openEditor(partition)
        }
    }

    private fun getTopicCreatePermission() {
        coterie?.identifier?.let {
            // No partition id is passed, so the check for the whole coterie uses that parameter's
            // default.
            permissionVM.getPermissionByName(it, name = Permissions.create_topic.name) {
                openEditor(null)
            }
        }
    }

    private fun openEditor(partition: Partition?) {
        coterie?.identifier?.let { id ->
            topicModel.getUploadTopic(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // A stored upload for this coterie with isUpload 0 or 2 blocks the editor with
                    // a message; any other value opens it.
                    if (it.isUpload == 0 || it.isUpload == 2) {
                        toast(stringRes(R.string.is_not_enable_edit_topic))
                    } else {
                        // label.also writes the partition (possibly null) into the shared label
                        // object itself before it is handed to the editor.
                        NewEditorActivity.launchEditor(this, "TOPIC_EDITOR", this.coterie, label.also { it.partition = partition }, tempPartition = partition)
                    }
                }) {
                    when (it) {
                        is EmptyResultSetException -> NewEditorActivity.launchEditor(this, "TOPIC_EDITOR", this.coterie, label.also { it.partition = partition }, tempPartition = partition)
                        else -> {
                        }
                    }
                }.disposeWith(this)
        }
    }

    private fun getCommentCreatePermission(topic: Topic?) {
        coterie?.identifier?.let { spaceIdentifier ->
            if (SingleCoterie.getCoterie(spaceIdentifier)?.isOpenArea == true) {
                this.coterie?.identifier?.let { identifier ->
                    topic?.partition_id?.let {
                        permissionVM.getPermissionByName(identifier, it, Permissions.create_comment.name) {
                            permissionResponse = it
                            permissionPartitionId = topic?.partition_id
                            openComment(it, topic)
                        }
                    }
                }
            } else {
                coterie?.identifier?.let {
                    // For coteries that are not open areas the check covers the whole coterie, and
                    // the response is cached without a partition, so it applies to any later
                    // topic.
                    permissionVM.getPermissionByName(it, name = Permissions.create_comment.name) {
                        permissionResponse = it
                        openComment(it, topic)
                    }
                }
            }
        }
    }

    private fun openComment(response: GetPermissionByNameResponse?, topic: Topic?) {
        response ?: return
        val coterie = coterie ?: return
        // A topic with no comments opens the quick-comment dialog; otherwise the detail screen
        // opens with the keyboard shown. A null topic reaches the else branch and returns at the
        // id check.
        if (topic?.comments_count == 0) {
            QuickCommentDialog.newInstance().apply {
                this.coterieId = coterie.identifier
                this.topic = topic
            }.show(supportFragmentManager, "dialog")
        } else {
            CoterieDetailActivity.start(this, coterie.identifier, topic?.id ?: return, isShowKeyboard = true)
        }
    }

    private fun likeTopic(topic: Topic?) {
        // toggleLike with true likes and false unlikes; a null topic returns without a request.
        coterie?.identifier?.let { topicViewModel.toggleLike(it, topic ?: return, true) }
    }

    private fun unlikeTopic(topic: Topic?) {
        coterie?.identifier?.let { topicViewModel.toggleLike(it, topic ?: return, false) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun loginSuccessEvent(event: LoginSuccessEvent) {
        // After login the list restarts at page 1, because membership decides preview flags and
        // the buttons shown.
        refresh.isRefreshing = true
        pageIndex = 1
        loadTopics()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun uploadTopicEvent(event: UploadEvent) {
        // Only successful uploads are merged. A topic with labels, none of them this one, is
        // ignored, but a topic whose labels are null is still merged.
        if (event.status == UpLoad.succeed) {
            val labels = event.topic?.labels
            // ignore topics not tagged with this label
            if (labels != null && labels.none { it.id == label.id }) return
            event.topic?.let { topic ->
                adapter.a().filterIsInstance<Empty>().forEach { adapter.c(it) }

                val oldTopic = adapter.a().filterIsInstance<Topic>().filter { it.id == topic.id }
                var position = -1
                // If several items share the id, the last one's index wins; -1 means the topic is
                // new, so it is inserted and the item decorations are redrawn after the next
                // layout pass.
                oldTopic.forEach { position = adapter.a().indexOf(it) }

                if (position != -1) {
                    adapter.b(position, topic)
                } else {
                    adapter.insertTopic(topic)
                    recyclerView.post { recyclerView.invalidateItemDecorations() }
                }
            }
        }
    }

    override fun getRecyclerView(): RecyclerView = recyclerView

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            // Any RESULT_OK calls the helper, whatever the requestCode.
            ActivityResultHelper.onResultOk()
        }
    }

    override fun finish() {
        super.finish()
        // This exit animation mirrors the enter animation set in start.
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    companion object {
        fun start(activity: Activity, label: Label, identifier: String, partitionId: String?) {
            val intent = Intent(activity, NormalLabelTopicActivity::class.java)
            intent.putExtra("label", label as Serializable)
            intent.putExtra(IntentKeys.partitionId, partitionId)
            intent.putExtra(IntentKeys.identifier, identifier)
            // FLAG_ACTIVITY_NEW_TASK is always set on the launch intent.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }

    override fun onPause() {
        super.onPause()

        // Resets the "html_loading" state to 0 on every pause.
        LoadingState.setState("html_loading", 0)
    }

    override fun reloadTopics() {
        // Re-enables hasMore and loads from pageIndex as it stands, without resetting it to 1.
        hasMore = true
        loadTopics()
    }
}
