/*
 * Shows one area of a space, with the area's name in the toolbar and its topics as feed cards in
 * the list. onCreate reads the space id and the Partition from the intent and registers the card
 * type with its click handler. It then starts both the area detail load and the first topic load.
 * When the detail's LiveData arrives it replaces the Partition and the title. load() fetches page
 * 1 of the topics filtered by the area id; pull-to-refresh and most EventBus handlers call it. The
 * coterieId and coterie fields must be set before any load runs.
 */
package com.renrorel.coterie.ui.home.coterie.area.feed

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.Partition
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.req.TopicRequest
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.editor.viewmodel.TopicEditorRepository
import com.renrorel.coterie.ui.home.coterie.area.AreaSettingActivity
import com.renrorel.coterie.ui.home.coterie.LabelsHolder
import com.renrorel.coterie.ui.home.coterie.TopicEvent
import com.renrorel.coterie.ui.home.coterie.TopicOperationEvent
import com.renrorel.coterie.ui.home.coterie.feed.topic.TopicFeedHelper
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.PermissionViewModel
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.FinishPunchEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchErrorEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchSubjectUpdateEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchSucceedEvent
import com.renrorel.coterie.ui.service.UpLoad
import com.renrorel.coterie.ui.service.UploadEvent
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.card.TopicCardHolder
import com.renrorel.coterie.widget.dialog.ListDialog
import com.werb.library.MoreAdapter
import com.werb.library.link.RegisterItem
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * An area (partition) of a space: its name and the topics posted in it.
 */
class AreaFeedActivity : AppBaseActivity() {

    companion object {
        /**
         * Intent extra keys: start writes them and onCreate reads them back.
         */
        private const val KEY_IDENTIFIER = "identifier"
        private const val KEY_AREA = "area"

        /**
         * The Partition goes in as an extra, and onCreate reads it back with getSerializableExtra.
         */
        fun start(activity: Activity, identifier: String, area: Partition) {
            activity.startActivity(
                Intent(activity, AreaFeedActivity::class.java)
                    .putExtra(KEY_IDENTIFIER, identifier)
                    .putExtra(KEY_AREA, area)
            )
        }

        /**
         * Same as start, under another name.
         */
        fun openArea(activity: Activity, identifier: String, area: Partition) = start(activity, identifier, area)
    }

    val adapter = MoreAdapter()
    lateinit var coterieId: String
    lateinit var coterie: Partition
    /**
     * Read from CoterieStore on each access, so it is null until the store holds this space, and
     * coterieId must be set first.
     */
    val detail: CoterieDetailResponse? get() = CoterieStore.getCoterie(coterieId)
    val listDialog by lazy { ListDialog() }
    val mTopicEditorRepository by lazy { TopicEditorRepository() }
    val permissionViewModel by lazy { ViewModelProviders.of(this).get(PermissionViewModel::class.java) }
    /**
     * The factory takes no arguments; the space and area ids are passed later to loadDetail.
     */
    private val viewModel by lazy {
        ViewModelProvider(this, AreaFeedViewModel.AreaFeedViewModelFactory()).get(AreaFeedViewModel::class.java)
    }

    fun string(resId: Int) = stringOf(resId)

    fun dp(value: Float) = dpToPx(value)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_area_feed)
        // A missing extra leaves an empty id, and a missing or other-typed area falls back to an
        // empty Partition, so both lateinit fields are set before load() reads them.
        coterieId = intent.getStringExtra(KEY_IDENTIFIER) ?: ""
        coterie = intent.getSerializableExtra(KEY_AREA) as? Partition ?: Partition()
        findViewById<Toolbar>(R.id.toolbar)!!.title = coterie.name
        findViewById<Toolbar>(R.id.toolbar)!!.setNavigationOnClickListener { finish() }
        // the area's title opens its settings (description, managers)
        findViewById<Toolbar>(R.id.toolbar)!!.setOnClickListener { AreaSettingActivity.start2(this, coterie.id, coterieId) }
        val list = findViewById<RecyclerView>(R.id.recyclerView)!!
        list.layoutManager = LinearLayoutManager(this)
        // the cards' actions (menu, avatar, like, comment, tip) as the space feed's, in this area
        val handler = detail?.space?.let { TopicFeedHelper(it, this, adapter, null, coterie.id).getItemClickHandler() }
        adapter.a(RegisterItem(R.layout.layout_view_coterie_feed, TopicCardHolder::class.java, handler,
            mapOf("identifier" to coterieId, "fromAreaFeed" to true)))
        adapter.a(list)
        // When the detail arrives, its Partition, if present, replaces the intent's, so later
        // loads and the settings tap, which reads coterie.id at click time, use the server's copy.
        viewModel.getDetail().observe(this) { area ->
            area.partition?.let { coterie = it; findViewById<Toolbar>(R.id.toolbar)!!.title = it.name }
        }
        findViewById<SwipeRefreshLayout>(R.id.refresh)!!.setOnRefreshListener { load() }
        // The detail request and the first topic load run side by side, so this first load() uses
        // the area id from the intent.
        viewModel.loadDetail(coterieId, coterie.id)
        load()
    }

    private fun load() {
        // Only the first page is asked for, filtered to this area by partitionId.
        val disposable = TopicRequest.getTopicsList(coterieId, 1, partitionId = coterie.id)
            .compose(RequestHelper.applySchedulers())
            .subscribe({ response ->
                findViewById<SwipeRefreshLayout>(R.id.refresh)!!.isRefreshing = false
                adapter.c()
                // A null body or a null topic list hands nothing to the adapter.
                response.body()?.topics?.let { adapter.b(it) }
            }, {
                // On failure only the refresh spinner stops, and the topics already shown stay.
                findViewById<SwipeRefreshLayout>(R.id.refresh)!!.isRefreshing = false
            })
        RequestHelper.bindLifecycle(disposable, this)
    }

    /** What changes the area's topics elsewhere (of this space) reloads the list. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun uploadTopicEvent(event: UploadEvent) {
        // Reloads only for a finished upload in this space; other upload states are ignored.
        if (event.state == UpLoad.succeed && event.identifier == coterieId) load()
    }

    /**
     * Any labels event reloads, whatever space it came from.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateTopLabel(event: LabelsHolder) = load()

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun finishPunchEvent(event: FinishPunchEvent) {
        // This handler and the subject, punch-success, topic-operation and delete handlers below
        // each reload only when the event's identifier is this space.
        if (event.identifier == coterieId) load()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun punchSubjectUpdateEvent(event: PunchSubjectUpdateEvent) {
        if (event.identifier == coterieId) load()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun punchSucceedEvent(event: PunchSucceedEvent) {
        if (event.identifier == coterieId) load()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateNotice(event: TopicOperationEvent) {
        if (event.identifier == coterieId) load()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun noticeDeleteEvent(event: TopicEvent) {
        if (event.identifier == coterieId) load()
    }

    /**
     * Delivered on the posting thread at priority 100, so EventBus calls it before lower-priority
     * subscribers of the same event; it shows the toast for any space.
     */
    @Subscribe(threadMode = ThreadMode.POSTING, priority = 100)
    fun toastEvent(event: PunchErrorEvent) = ToastUtils.show(event.message)
}
