/*
 * Shows one daily punch-card subject of a coterie activity: a header, a ranking row with a sort
 * picker, a paged list of note topics and a punch button. onCreate starts a permission check and
 * then builds the toolbar. The toolbar step binds the punch button and the list only when the
 * coterie has a theme color. Building the list fetches the subject detail and then the first page
 * of notes. Later pages come from the footer. A punch passes login, membership, restriction, block
 * and authorization checks before the editor opens. The editor's result becomes a screenshot and a
 * share screen, and EventBus events refresh the subject and the punch button.
 */
package com.renrorel.coterie.ui.home.coterie.punch

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.GetPermissionByNameResponse
import com.renrorel.coterie.extension.FileCallback
import com.renrorel.coterie.extension.colorOf as appColor
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.extension.isFuture
import com.renrorel.coterie.extension.isToday
import com.renrorel.coterie.extension.like as likeBy
import com.renrorel.coterie.extension.loadPage
import com.renrorel.coterie.extension.notDoubleClick
import com.renrorel.coterie.extension.registerDetail
import com.renrorel.coterie.extension.replaceStatusBarPaddingHeight
import com.renrorel.coterie.extension.colorOf as resColor
import com.renrorel.coterie.extension.drawableOf as resDrawable
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.extension.saveToSdcard as saveTo
import com.renrorel.coterie.extension.topicMore as showTopicMenu
import com.renrorel.coterie.extension.captureBitmap as toBitmap
import com.renrorel.coterie.extension.toDate
import com.renrorel.coterie.extension.formatDate as toDateString
import com.renrorel.coterie.extension.unLike as unlikeBy
import com.renrorel.coterie.extension.updateSubject
import com.renrorel.coterie.extension.setVisible as visible
import com.renrorel.coterie.extension.visible
import com.renrorel.coterie.model.AttachmentVideo
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.Line
import com.renrorel.coterie.model.Menu
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.model.Subject
import com.renrorel.coterie.model.SubjectMode
import com.renrorel.coterie.model.ThemeColor
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.network.applySchedulers
import com.renrorel.coterie.network.bindTo
import com.renrorel.coterie.network.handleResponse
import com.renrorel.coterie.network.req.CoterieRequests as CoterieReq
import com.renrorel.coterie.network.viewmodel.PunchViewModel
import com.renrorel.coterie.share.ShareDialog
import com.renrorel.coterie.share.ShareHelper
import com.renrorel.coterie.share.ShareViewModel
import com.renrorel.coterie.store.AppStorage
import com.renrorel.coterie.ui.base.BaseTopicActivity
import com.renrorel.coterie.ui.browser.data.ShareInfo
import com.renrorel.coterie.ui.common.ProfileActivity
import com.renrorel.coterie.ui.editor.EditorPThemeActivity
import com.renrorel.coterie.ui.editor.NewEditorActivity
import com.renrorel.coterie.ui.editor.main.TypeEditorExtModel
import com.renrorel.coterie.ui.editor.viewmodel.ParseVideoViewModel as ParseViewModel
import com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.coterie.ui.home.coterie.feed.topic.TopicsViewModel
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.PermissionViewModel
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchSubjectDeleteEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchSubjectUpdateEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchSucceedEvent
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.ui.media.video.VideoFullActivity
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.SortUtils
import com.renrorel.coterie.utils.show as appToast
import com.renrorel.coterie.utils.checkVisitor as checkNotLogin
import com.renrorel.coterie.utils.checkVisitor
import com.renrorel.coterie.utils.promptJoinCoterie as guideJoin
import com.renrorel.coterie.utils.show as showToast
import com.renrorel.coterie.utils.show as toast
import com.renrorel.coterie.utils.show as toastSuccess
import com.renrorel.coterie.widget.TopicDetailRecyclerView
import com.renrorel.coterie.widget.loading.LoadingRegistry.LoadingState as StateCache
import com.renrorel.coterie.widget.card.InfoViewHolder
import com.renrorel.coterie.widget.card.MenuViewHolder
import com.renrorel.coterie.widget.card.ShareHolder
import com.renrorel.coterie.widget.card.SubjectHeaderHolder
import com.renrorel.coterie.widget.card.SubjectNotStartHolder
import com.renrorel.coterie.widget.card.SubjectRank
import com.renrorel.coterie.widget.card.SubjectRankHolder
import com.renrorel.coterie.widget.card.TopicCardHolder
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.dialog.ListDialog
import com.renrorel.coterie.widget.dialog.QuickCommentDialog
import com.renrorel.coterie.widget.dialog.ToTaDialog
import com.renrorel.coterie.widget.dialog.report
import com.renrorel.coterie.widget.punch.CustomPopWindow
import com.renrorel.coterie.widget.punch.PunchCheckView
import com.werb.library.link.RegisterItem
import kotlinx.android.synthetic.main.activity_daily_subject.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.util.Date
import java.util.UUID

/**
 * Relies on BaseTopicActivity for the adapter, the paging fields pageIndex, hasMore and isLoading,
 * and the load-more listener. It provides share dialogs and share info through ShareProvider.
 */
class DailySubjectActivity : BaseTopicActivity(), ShareProvider {

    /**
     * Position in R.array.punch_sort. It selects the initial choice in the sort popup and is
     * turned into a request sort by SortUtils.sortOf in loadNotes.
     */
    private var sortIndex: Int = 0

    /**
     * Falls back to an empty string when the intent has no identifier. Every store lookup and
     * request below then uses that empty key.
     */
    private val identifier: String by lazy {
        intent?.getStringExtra(IntentKeys.IDENTIFIER) ?: ""
    }

    /**
     * Resolved once on first use from CoterieStore. Later changes in the store are not seen
     * through this property, while several checks below query CoterieStore again for the current
     * member.
     */
    private val coterie: Coterie? by lazy {
        CoterieStore.getCoterie(identifier)?.space
    }

    /**
     * Stays null until the create_daka check from onCreate succeeds. Errors from that request are
     * ignored, so a failed check leaves it null, and headerDialog then offers Report instead of
     * Edit/Delete.
     */
    private var permission: GetPermissionByNameResponse? = null

    /**
     * Theme color of the coterie, or the app accent color when the coterie or its theme is
     * missing. It tints the ranking row and the Delete/Report menu entries.
     */
    private val color: Int by lazy {
        coterie?.theme_color?.color()
            ?: MyApp.instance.resColor(R.color.colorAccent)
    }

    /**
     * Cast without a null check, so the activity must be opened through start(), which stores this
     * extra. Reading it without the extra throws.
     */
    private val spaceActivity: SpaceActivity by lazy {
        intent.getSerializableExtra("spaceActivity") as SpaceActivity
    }

    /**
     * Only used on the first page of notes, where a subject dated in the future gets a "not
     * started" entry.
     */
    private val history: Boolean by lazy {
        intent.getBooleanExtra("history", false)
    }

    /**
     * A single separator instance, 100dp tall, placed both above the first page and after the last
     * page of notes.
     */
    private val moreDivision: Division by lazy {
        Division(resColor(R.color.colorLineBg), dp2px(100.0f))
    }

    /**
     * Assigned only when the sort popup is shown. The selection callback dismisses it, which is
     * safe because the callback cannot run before the assignment.
     */
    lateinit var pop: CustomPopWindow

    private val parseViewModel: ParseViewModel by lazy {
        ViewModelProvider(this).get(ParseViewModel::class.java)
    }

    private val shareViewModel: ShareViewModel by lazy {
        ViewModelProvider(this).get(ShareViewModel::class.java)
    }

    private val punchViewModel: PunchViewModel by lazy {
        ViewModelProvider(this).get(PunchViewModel::class.java)
    }

    private val topicViewModel: TopicsViewModel by lazy {
        ViewModelProvider(this.viewModelStore, TopicsViewModel.TopicsViewModelFactory())
            .get(TopicsViewModel::class.java)
    }

    /**
     * Reacts only to taps on the ranking layout whose tag is a SubjectRank in showpop mode.
     * Choosing a sort stores the index and reloads notes from page 1, so the list restarts under
     * the new order.
     */
    private val rankClickListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, i1: Int) {
            if (view.id == R.id.comment_rank_layout) {
                val rank = view.tag
                if (rank is SubjectRank && rank.subjectMode == SubjectMode.showpop) {
                    pop = CustomPopWindow.showDefault(
                        this@DailySubjectActivity, view,
                        R.array.punch_sort, sortIndex, intArrayOf(), intArrayOf(), false
                    ) { _, index ->
                        sortIndex = index
                        loadNotes(1)
                        pop.dismiss()
                    }
                }
            }
        }
    }

    /**
     * setContentView must run before setupToolbar because the synthetic view references (appbar,
     * toolbar, recyclerView, punchCheckView) resolve against this layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_daily_subject)
        setupToolbar()
        // The tag id is sent only when the stored coterie is an open area; otherwise null goes in
        // its place. The result lands in permission, and failures are swallowed by the empty error
        // handler.
        val result = CoterieReq.checkPermission(identifier, spaceActivity.tagId?.takeIf { CoterieStore.getCoterie(identifier)?.isOpenArea == true }, Permissions.create_daka.name)
            .compose(applySchedulers())
            .compose(handleResponse(identifier))
            .subscribe({ response -> permission = response }, {})
        result.bindTo(this)

        // Any non-null status is treated as a playback failure. Resetting it to null afterwards
        // keeps the LiveData from replaying the same toast to a later observer, for example after
        // a configuration change.
        parseViewModel.parseStatus.observe(this, Observer<String> {
            value ->
            value?.let {
                appToast(resString(R.string.video_play_failed))
                parseViewModel.parseStatus.value = null
            }
        })
        // The pair's second item supplies cover, url and duration for the full-screen player. A
        // null url becomes an empty string. Clearing the value prevents the player from being
        // opened twice on re-observation.
        parseViewModel.parseResult.observe(this, Observer {
            data ->
            data?.let {
                val first = data.first
                val second = data.second
                val model = AttachmentVideo().apply {
                    cover = second.cover
                    url = second.url
                    duration = second.duration
                }
                VideoFullActivity.start(this, first, second.url ?: "", VideoFullActivity.FEED_SOURCE, model)
                parseViewModel.parseResult.value = null
            }
        })
    }

    /**
     * Everything here runs only when the coterie has a theme color. Without one, the punch button,
     * the list and the share action are never set up.
     */
    private fun setupToolbar() {
        coterie?.theme_color?.let { themeColor ->
            replaceStatusBarPaddingHeight(appbar)
            toolbar.navigationIcon = resDrawable(R.drawable.svg_back_dark)
            toolbar.setNavigationOnClickListener { finish() }

            val subject = spaceActivity.subject
            // Compares the stored subject date with today's date formatted the same way. A missing
            // subject or date therefore shows the history title.
            if (subject?.subjectDate == Date(System.currentTimeMillis()).toDateString()) {
                midTitle.text = resString(R.string.today_subject)
            } else {
                midTitle.text = resString(R.string.history_subject)
            }
            bindPunchView(spaceActivity, themeColor)
            spaceActivity.subject?.let { setupRecycler(it) }
            // Pull-to-refresh is turned off; the spinner is only driven from code in loadNotes,
            // with the theme color as its tint.
            refresh.isEnabled = false
            refresh.setColorSchemeColors(themeColor.color())
            rightAction.visible(true)
            rightAction.setOnClickListener {
                bindShare()
            }
        }
    }

    /**
     * Decides whether the punch button is shown and in which mode. A subject for today shows a
     * normal punch when the activity is ongoing and the check type is not SINGLE_CHECKED. A past
     * subject asks the punch calendar whether a make-up fill is allowed and shows PUNCH_FILL with
     * its fill info. A finished activity hides the button at the end of the synchronous part.
     */
    private fun bindPunchView(activity: SpaceActivity, color: ThemeColor) {
        // A subject without a date is treated as today, so a missing date never triggers the
        // calendar request.
        val isToday = activity.subject?.subjectDate?.run { isToday() } ?: true
        if (isToday) {
            val type = activity.checkType
            if (type != PunchCheckView.CheckType.SINGLE_CHECKED && spaceActivity.isOngoing) {
                punchCheckView.visible(true)
                punchCheckView.bind(identifier, activity, type, PunchCheckView.CheckPosition.DETAIL, activity.punchSetting)
            } else {
                punchCheckView.visible(false)
            }
        } else {
            // Past subject: the punch calendar decides whether a make-up punch is offered
            punchViewModel.fetchPunchCalendarByTime(identifier, activity.id, activity.subject?.subjectDate ?: "") {
                // Runs asynchronously after the calendar fetch, so its visibility choice lands
                // after the isFinished check below has already run.
                if (it.fillable) {
                    punchCheckView.visible(true)
                    punchCheckView.bind(identifier, activity, PunchCheckView.CheckType.PUNCH_FILL,
                        PunchCheckView.CheckPosition.DETAIL, activity.punchSetting, it.fillInfo)
                } else {
                    punchCheckView.visible(false)
                }
            }
        }
        if (activity.isFinished) {
            punchCheckView.visible(false)
        }
        // The click stream passes through notDoubleClick before punchClick, and the subscription
        // is tied to this activity with bindTo. isToday is captured here, so the editor is told
        // whether this is a daily or a make-up punch.
        punchCheckView.notDoubleClick().subscribe {
            punchClick(isToday)
        }.bindTo(this)
    }

    /**
     * Gate order: visitors are stopped by checkNotLogin, then non-members are guided to join.
     * Restricted activities proceed only for participants, and blocked coteries get a toast. Next
     * the punch_card_participation authorization is requested, and only inside its callback is the
     * punch-time window checked before the punch editor opens with request code punchEditor.
     */
    private fun punchClick(isToday: Boolean) {
        if (checkNotLogin()) {
            return
        }
        val me = CoterieStore.getCoterie(identifier)?.me
        if (me == null) {
            guideJoin(identifier)
            return
        }
        // A restricted activity whose user is not a participant falls through silently with no
        // message.
        if (!spaceActivity.isRestricted || spaceActivity.isParticipant) {
            if (!(coterie?.blocked == true)) {
                val permissionViewModel = ViewModelProviders.of(this, PermissionViewModel.PermissionViewModelFactory()).get(PermissionViewModel::class.java)
                permissionViewModel.requestAuthorization(identifier, spaceActivity.tagId, Permissions.punch_card_participation.name) {
                    if (spaceActivity.isInPunchTime) {
                        // isDaily is "0" for today and "1" for a make-up punch. targetDate is the
                        // subject date converted to epoch seconds and sent as text; for example, a
                        // date parsing to 1700000000000 ms becomes "1700000000".
                        val m = TypeEditorExtModel(spaceActivity.id, isDaily = if (isToday) "0" else "1", subjectID = spaceActivity.subject?.id
                            ?: "", targetDate = (spaceActivity.subject?.subjectDate?.run { toDate()?.time?.div(1000) }).toString())
                        NewEditorActivity.start(this, "PUNCH_EDITOR", coterie, spaceActivity = spaceActivity, model = m, code = RequestCodes.punchEditor)
                    } else {
                        showToast(resString(R.string.not_in_punch_time))
                    }
                }
            } else {
                MyApp.instance.toast(MyApp.instance.resString(R.string.try_after_unblocked))
            }
        }
    }

    /**
     * The click handlers are wired to the cards here: headerClickListener goes with
     * SubjectHeaderHolder, rankClickListener with the ranking layout, and clickHandler with topic
     * cards. SubjectNotStartHolder uses its own layout without a listener.
     */
    private fun setupRecycler(subject: Subject) {
        adapter.e()
        adapter.registerDetail(mapOf("identifier" to identifier))
        adapter.a(InfoViewHolder::class.java, null, mapOf("identifier" to identifier))
        adapter.a(SubjectHeaderHolder::class.java, headerClickListener)
        adapter.a(ShareHolder::class.java)
        adapter.a(RegisterItem(R.layout.layout_view_daily_comment_rank, SubjectRankHolder::class.java, rankClickListener))
        adapter.a(TopicCardHolder::class.java, clickHandler, mapOf("identifier" to identifier))
        adapter.a(RegisterItem(R.layout.layout_view_subject_not_start, SubjectNotStartHolder::class.java))
        recyclerView.addOnScrollListener(loadMoreListener)
        (recyclerView.itemAnimator as DefaultItemAnimator).supportsChangeAnimations = false
        recyclerView.bindAdapter(adapter)
        // The subject is shown and loaded only when the coterie is known. loadSubjectDetail(true)
        // chains into the first page of notes once the detail arrives.
        coterie?.let {
            recyclerView.showSubject(subject, spaceActivity, it)
            loadSubjectDetail(true)
        }
    }

    /**
     * Built lazily on the first header tap and then reused. Its entries reflect permission and the
     * block state as they were at that moment. Authorized creators get Edit (when not blocked) and
     * Delete. Users with no membership, no permission result, or no create_daka authorization get
     * Report. Cancel is always added.
     */
    private val headerDialog: ListDialog by lazy {
        val me = CoterieStore.getCoterie(identifier)?.me
        val dialog = ListDialog.newInstance()
        dialog.menuAdapter().a(RegisterItem(R.layout.layout_menu_feed, MenuViewHolder::class.java, menuClickListener))
        val adapter = dialog.menuAdapter()
        if (permission?.hasAuthorized(Permissions.create_daka.name) == true) {
            if (coterie?.blocked != true) adapter.b(Menu(resString(R.string.edit)))
            adapter.b(Menu(resString(R.string.delete), color))
        }
        if (me == null || permission == null || !permission!!.hasAuthorized(Permissions.create_daka.name)) {
            adapter.b(Menu(resString(R.string.report), color))
        }
        dialog.attachAdapter(adapter)
        adapter.b(Menu(resString(R.string.cancel), resColor(R.color.color_758C94)))
        dialog
    }

    private val headerClickListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, i1: Int) {
            headerDialog.show(supportFragmentManager, "headerDialog")
        }
    }

    /**
     * Dispatches on the localized menu text, so the Edit, Delete, Report and Cancel labels must
     * stay distinct strings. Cancel matches no branch and only closes the dialog.
     */
    private val menuClickListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, i1: Int) {
            headerDialog.dismiss()
            val menu = view.tag as Menu
            when (menu.text) {
                resString(R.string.edit) -> {
                    // Opens the theme editor for the current subject with its activity id, subject
                    // id, title and date prefilled.
                    spaceActivity.subject?.let { subject ->
                        val model = TypeEditorExtModel(subject.activityId, subjectID = subject.id,
                            title = subject.subjectTitle, targetDate = subject.subjectDate)
                        EditorPThemeActivity.start(this@DailySubjectActivity, typeEditorExtModel = model, coterie = coterie)
                    }
                }
                resString(R.string.delete) -> {
                    val dialog = AskDialog.newInstance()
                    dialog.title(resString(R.string.confirm_delete))
                    dialog.content(resString(R.string.subject_delete_desc))
                    dialog.positive {
                        // After a successful delete, the screen shows a toast, closes, and posts
                        // PunchSubjectDeleteEvent so other subscribers keyed on this identifier
                        // can drop the subject.
                        punchViewModel.deleteSubject(identifier, spaceActivity.id, spaceActivity.subject?.id!!) {
                            toastSuccess(resString(R.string.delete_success))
                            finish()
                            EventBus.getDefault().post(PunchSubjectDeleteEvent(identifier))
                        }
                    }
                    dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
                }
                resString(R.string.report) -> {
                    val dialog = ListDialog.newInstance()
                    val adapter = dialog.menuAdapter()
                    val reportListener = object : com.werb.library.action.MoreClickListener() {
                        override fun onItemClick(view: View, i1: Int) {
                            // Reads the tapped row back from the report dialog's own adapter by
                            // position, then closes the dialog before dispatching on the row's
                            // text.
                            val item = adapter.a(i1) as Menu
                            dialog.dismiss()
                            when (item.text) {
                                // Each report label maps to a fixed numeric code passed to report
                                // with both extra arguments null.
                                MyApp.instance.resString(R.string.report_1) -> report(this@DailySubjectActivity, 10, null, null)
                                MyApp.instance.resString(R.string.report_2) -> report(this@DailySubjectActivity, 20, null, null)
                                MyApp.instance.resString(R.string.report_3) -> report(this@DailySubjectActivity, 30, null, null)
                                MyApp.instance.resString(R.string.report_4) -> report(this@DailySubjectActivity, 40, null, null)
                                MyApp.instance.resString(R.string.report_5) -> report(this@DailySubjectActivity, 50, null, null)
                                MyApp.instance.resString(R.string.report_6) -> report(this@DailySubjectActivity, 60, null, null)
                                MyApp.instance.resString(R.string.cancel) -> Unit
                            }
                        }
                    }
                    adapter.a(RegisterItem(R.layout.layout_menu_feed, MenuViewHolder::class.java, reportListener))
                    adapter.b(Menu(MyApp.instance.resString(R.string.report_1)))
                    adapter.b(Menu(MyApp.instance.resString(R.string.report_2)))
                    adapter.b(Menu(MyApp.instance.resString(R.string.report_3)))
                    adapter.b(Menu(MyApp.instance.resString(R.string.report_4)))
                    adapter.b(Menu(MyApp.instance.resString(R.string.report_5)))
                    adapter.b(Menu(MyApp.instance.resString(R.string.report_6)))
                    // A 10dp spacer and a thin line visually separate the reasons from the Cancel
                    // row at the bottom.
                    adapter.b(Division(appColor(R.color.colorWindowBg), MyApp.instance.dp2px(10.0f), false))
                    adapter.b(Line(1, MyApp.instance.dp2px(3.0f)))
                    adapter.b(Menu(MyApp.instance.resString(R.string.cancel), MyApp.instance.resColor(R.color.color_758C94)))
                    dialog.show(supportFragmentManager, ListDialog::class.java.simpleName)
                }
            }
        }
    }

    /**
     * Dispatches taps inside topic cards by view id, with the Topic or UserInfo taken from view
     * tags. Avatar, like, comment and tip taps are refused with a toast while the coterie is
     * blocked. Comment and tip taps also stop for visitors.
     */
    private val clickHandler = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(v: View, i1: Int) {
            when (v.id) {
                R.id.avatar -> {
                    if (coterie?.blocked == true) {
                        toast(resString(R.string.try_after_unblocked))
                        return
                    }

                    ProfileActivity.start(this@DailySubjectActivity, coterie?.identifier
                            ?: "", v.getTag(R.id.tag_profile_user_icon) as UserInfo)
                }
                R.id.likeImageLayout -> {
                    if (coterie?.blocked == true) {
                        toast(resString(R.string.try_after_unblocked))
                        return
                    }
                    val topic = v.tag as Topic
                    val me = CoterieStore.getCoterie(identifier)?.me
                            ?: return
                    // The like is optimistic: the card is updated immediately with the payload
                    // from unlikeBy/likeBy, and toggleLike then sends the change. A user with no
                    // membership record returns early without any change.
                    if (topic.liked) {
                        adapter.notifyItemChanged(i1, topic.unlikeBy(me))
                        toggleLike(topic, false)
                    } else {
                        adapter.notifyItemChanged(i1, topic.likeBy(me))
                        toggleLike(topic, true)
                    }
                }
                R.id.commentActionLayout -> {
                    if (checkVisitor()) return
                    if (coterie?.blocked == true) {
                        toast(resString(R.string.try_after_unblocked))
                        return
                    }
                    val topic = v.tag as Topic
                    // A topic with zero comments opens the quick comment dialog in place.
                    // Otherwise the detail screen opens with the comment keyboard raised.
                    if (topic.comments_count == 0) {
                        val dialog = QuickCommentDialog.newInstance()
                        dialog.coterieId = coterie!!.identifier
                        dialog.topic = topic
                        dialog.show(supportFragmentManager, "dialog")
                    } else {
                        CoterieDetailActivity.start(this@DailySubjectActivity, identifier, topic.id, showCommentKeyboard = true)
                    }
                }
                R.id.tipActionLayout -> {
                    if (checkVisitor()) return
                    if (coterie?.blocked == true) {
                        toast(resString(R.string.try_after_unblocked))
                        return
                    }
                    val topic = v.tag as? Topic
                    topic?.let {
                        val dialog = ToTaDialog.newInstance()
                        dialog.targetId = coterie?.identifier ?: ""
                        dialog.topic = topic
                        dialog.show(supportFragmentManager, "dialog")
                    }
                }
                // The topic menu opens without the blocked-coterie check used by the other card
                // actions.
                R.id.moreTopic -> {
                    val topic = v.tag as Topic
                    showTopicMenu(topic, coterie)
                }
            }
        }
    }


    /**
     * Fetches the subject again with its date as extra data. The adapter is updated with the
     * subject payload only when the text or the user count differs from what is stored. The fresh
     * subject then replaces the stored one either way, and loadNote chains into page 1 of notes.
     */
    private fun loadSubjectDetail(loadNote: Boolean = false) {
        spaceActivity.subject?.let { value ->
            punchViewModel.fetchSubjectDetail(identifier, spaceActivity.id, value.id, extra = value.subjectDate, callback = { subject ->
                if (subject.subjectText != spaceActivity.subject?.subjectText || spaceActivity.userCount != subject.userCount) {
                    adapter.updateSubject(subject, TopicDetailRecyclerView.PAYLOAD_SUBJECT)
                }
                spaceActivity.subject = subject
                if (loadNote) loadNotes(1)
            })
        }
    }

    /**
     * Loads one page of notes for the subject's date with the current sort. On page 1 the top
     * separator and the ranking row are added, and for history screens a future date adds the "not
     * started" entry. pageIndex always ends one past the loaded page. Example: loadNotes(1) sets
     * 1, succeeds and leaves 2, so the footer then asks for page 2. On failure pageIndex stays at
     * the requested page, so a footer tap retries it.
     */
    private fun loadNotes(page: Int) {
        refresh.isRefreshing = true
        pageIndex = page
        val userId = CoterieStore.getCoterie(identifier)?.me?.id
        // The same sort value goes to the request and into the ranking row, so the row reflects
        // the order actually used.
        val sort = SortUtils.sortOf(sortIndex)
        punchViewModel.fetchSubjectNotes(identifier, spaceActivity.id, userId, spaceActivity.subject?.subjectDate, true, sort, page, succeed = { response ->
            refresh.isRefreshing = false
            if (page == 1) {
                if (history) {
                    spaceActivity.subject?.subjectDate?.let {
                        if (it.isFuture()) {
                            adapter.b(resString(R.string.punch_not_star))
                        }
                    }
                }
                adapter.c(moreDivision)
            }
            response.topics.forEach { topic -> topic.space = coterie }
            val topicList = response.topics
            val rank = if (page == 1) {
                // The ranking text is the count format filled with the subject's user count; it is
                // built only for page 1.
                val rankStr = String.format(MyApp.instance.resString(R.string.punch_daily_comment_count), spaceActivity.subject?.userCount)
                SubjectRank(rankStr, color, sort, SubjectMode.showpop)
            } else null

            adapter.loadPage(page, topicList, rank)
            hasMore = response.meta.more

            if (!hasMore) {
                // When the last page arrives, a closing separator is added unless the subject date
                // is in the future. A subject without a date still gets the separator through the
                // elvis branch.
                spaceActivity.subject?.subjectDate?.let {
                    if (!it.isFuture()) {
                        adapter.b(moreDivision)
                    }
                } ?: adapter.b(moreDivision)
            }
            pageIndex += 1
            isLoading = false
        }) {
            refresh.isRefreshing = false
            isLoading = false
        }
    }

    private fun toggleLike(topic: Topic, like: Boolean) {
        topicViewModel.toggleLike(identifier, topic, like)
    }

    override fun getRecyclerView(): RecyclerView = recyclerView

    /**
     * Handles only a successful punch editor result that carries a Topic. The current screen is
     * captured to a bitmap and saved under a random file name in the app image directory, with 400
     * * 1024 passed along to the save call. Only after the file is saved does the share screen
     * open with that image path.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.punchEditor) {
            val topic = data?.getSerializableExtra(IntentKeys.TOPIC) as? Topic
            topic?.let {
                val imagePath = AppStorage.imageDir() + "/" + UUID.randomUUID() + ".1"
                root_view.toBitmap()?.let { bitmap ->
                    bitmap.saveTo(imagePath, object : FileCallback {
                        override fun onSaved(file: File) {
                            topic.space = coterie
                            val act = spaceActivity
                            // Marks the activity as punched and counts the user once. A second
                            // note on an already punched activity does not raise punchUserCount
                            // again.
                            if (act.punchStatus != 1) {
                                act.punchStatus = 1
                                act.punchUserCount = act.punchUserCount + 1
                            }
                            PunchNoteShareActivity.start(this@DailySubjectActivity, topic, act, imagePath)
                        }
                    }, 400 * 1024)
                }
            }
        }
    }

    companion object {
        /**
         * Packs the extras that the lazy identifier, spaceActivity and history properties read
         * back. history defaults to false, and the slide transition pairs with the reverse one in
         * finish.
         */
        fun start(activity: Activity, identifier: String, spaceActivity: SpaceActivity, history: Boolean = false) {
            val intent = Intent(activity, DailySubjectActivity::class.java)
            intent.putExtra(IntentKeys.IDENTIFIER, identifier)
            intent.putExtra("spaceActivity", spaceActivity)
            intent.putExtra("history", history)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half)
        }
    }


    /**
     * Runs on the main thread. When the event carries a different date, the stored subject's date
     * is changed and the subject is put back at its own position in the adapter. In every case the
     * detail is refetched without reloading notes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun punchSubjectUpdateEvent(event: PunchSubjectUpdateEvent) {
        Log.d("MyEventBus", javaClass.name + " PunchSubjectUpdateEvent " + event)
        spaceActivity.subject?.let {
            if (it.subjectDate != event.subjectDate) {
                it.subjectDate = event.subjectDate
                adapter.a().indexOf(spaceActivity.subject!!).let { index ->
                    adapter.b(index, it)
                }
            }
        }
        loadSubjectDetail()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun punchSucceedEvent(event: PunchSucceedEvent) {
        Log.d("MyEventBus", javaClass.name + " PunchSucceedEvent " + event)
        // Marks the activity as punched locally, rebinds the punch button when a theme color
        // exists, and reloads the detail followed by page 1 of notes.
        spaceActivity.punchStatus = 1
        coterie?.theme_color?.let { bindPunchView(spaceActivity, it) }
        loadSubjectDetail(true)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    override fun onPause() {
        super.onPause()
        StateCache.setState("html_loading", 0)
    }

    /**
     * Marks loading before the request so the scroll listener does not start a second one.
     * pageIndex is the next page after a success, or the failed page after an error.
     */
    override fun onFooterClick() {
        isLoading = true
        loadNotes(pageIndex)
    }

    override fun createShareDialog(shareInfo: ShareInfo): ShareDialog {
        return ShareHelper.configure(ShareDialog(this, shareInfo))
    }

    /**
     * Share info is requested only when the subject has an id. For a subject without one, result
     * is never called.
     */
    override fun setShareCallback(result: (shareInfo: ShareInfo) -> Unit) {
        spaceActivity.subject?.id?.let {
            shareViewModel.loadShareInfo(arrayOf(identifier, it), ShareViewModel.Companion.SHARETYPE.SUBJECT, result)
        }
    }

    fun useDefaultToolbar(): Boolean = false

    fun useEventBus(): Boolean = true
}
