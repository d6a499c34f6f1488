/*
 * Shows a course detail page: a collapsing header with cover, title and study count, one
 * RecyclerView holding the intro, speaker, lesson catalog and ratings sections, and a purchase bar
 * for users who have not bought the course. reload() asks CourseDetailViewModel for data, and its
 * courseDetail LiveData drives loadBody. loadBody rebuilds the list and stores the start position
 * of each section in the tag of one of the three tab views. Tab clicks scroll to those positions,
 * and the scroll listener reads them back to highlight the current tab; tabScrolling keeps the two
 * from working against each other. More ratings come through onLoadMore and the appraiseList
 * observer, with the lastId kept in title as the cursor. A true joinSuccess, or an OK result for
 * request code 87 or 88, ends in reload().
 */
package com.renrorel.coterie.ui.course

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.AppBarLayout
import com.renrorel.coterie.CourseNavigator
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.common.event.Register
import com.renrorel.coterie.extension.colorOf as color
import com.renrorel.coterie.extension.withAlpha as colorWithAlpha
import com.renrorel.coterie.extension.detailAudio
import com.renrorel.coterie.extension.detailAudioSpeed as detailAudio
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.dpToPxFloat
import com.renrorel.coterie.extension.registerDetail
import com.renrorel.coterie.extension.removeDatas
import com.renrorel.coterie.extension.replaceStatusBarHeight
import com.renrorel.coterie.extension.roundedDrawable as roundBackground
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.extension.stringOf as str
import com.renrorel.coterie.im.presentation.model.CourseMessage
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.share.ShareDialog
import com.renrorel.coterie.share.ShareViewModel
import com.renrorel.coterie.share.configSelfShare
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.browser.data.ShareInfo
import com.renrorel.coterie.ui.course.model.MemberRatingResponse
import com.renrorel.coterie.ui.course.model.isTryStudy
import com.renrorel.coterie.ui.course.viewModel.CourseDetailInfo
import com.renrorel.coterie.ui.course.viewModel.CourseDetailViewModel
import com.renrorel.coterie.ui.course.viewModel.JoinCourseViewModel
import com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.coterie.ui.home.coterie.punch.ShareProvider
import com.renrorel.coterie.ui.media.audio.AudioSpeedEvent
import com.renrorel.coterie.ui.media.audio.AudioStateEvent
import com.renrorel.coterie.utils.LogUtils.log as debugLog
import com.renrorel.coterie.widget.TabInfo
import com.renrorel.coterie.widget.TabView
import com.renrorel.coterie.widget.TabViewLayout
import com.renrorel.coterie.widget.TopicDetailRecyclerView
import com.renrorel.coterie.widget.card.SettingTitleData
import com.renrorel.coterie.widget.card.SettingTitleHolder
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.glide.GlideLoader
import com.renrorel.coterie.widget.share.ShareToXActivity
import com.renrorel.coterie.utils.show as showToast
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlin.math.abs

/**
 * 课程详情页
 */
class CourseDetailFragment : AppBaseFragment(), AppBarLayout.OnOffsetChangedListener, ShareProvider {

    /**
     * One adapter serves the setup in onViewCreated, the rebuild in loadBody, the observers and
     * the audio event handlers; it belongs to the fragment, not to the current view.
     */
    private val adapter: com.werb.library.MoreAdapter = com.werb.library.MoreAdapter()
    /**
     * ViewModelProvider(this) scopes both view models to this fragment, so they outlive a single
     * view of it.
     */
    private val courseDetailViewModel by lazy {
        ViewModelProvider(this).get(CourseDetailViewModel::class.java)
    }
    private val joinCourseViewModel by lazy {
        ViewModelProvider(this).get(JoinCourseViewModel::class.java)
    }
    /**
     * identifier and courseId from the navigation arguments feed every load, navigation call and
     * holder map below.
     */
    private val args: CourseDetailFragmentArgs by navArgs()

    /**
     * A click on any lesson row opens the full lesson list for this course; the clicked index i is
     * not used.
     */
    private val lessonClickListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, i: Int) {
            super.onItemClick(view, i)
            CourseNavigator.openLessons(requireActivity() as AppBaseActivity, args.identifier, args.courseId)
        }
    }

    /**
     * True while a tab click or a fresh ratings page has started a scroll. onScrolled then leaves
     * the tab highlight alone, and onScrollStateChanged sets this back to false once the list is
     * idle.
     */
    var tabScrolling = false
    /**
     * Set by onActivityResult for request code 87... no: set only for request code 88, so that the
     * next loadBody of a bought course clicks the ratings tab instead of the catalog tab; loadBody
     * clears it after use.
     */
    var scrollToAppraise = false
    /**
     * A click on a rating row first asks for confirmation; nothing is deleted if the user cancels.
     */
    private val appraiseListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, i: Int) {
            super.onItemClick(view, i)

            val manager = childFragmentManager
            val dialog = AskDialog.newInstance().apply {
                title(R.string.confirm_delete.str())
                content(R.string.course_delete_appraise_confirm.str())
                negative(R.string.cancel.str()) { dismiss() }
                positive(R.string.delete.str()) {
                    // Expects the clicked view's tag to be the MemberRatingResponse of that row;
                    // any other tag throws ClassCastException.
                    val appraise = view.tag as MemberRatingResponse
                    // The adapter is touched only inside the callback given to deleteAppraise, not
                    // straight after the user confirms.
                    courseDetailViewModel.deleteAppraise(appraise.memberRatingsId) {
                        adapter.c(appraise)
                    }
                }
            }
            // The dialog goes through childFragmentManager, which ties it to this fragment rather
            // than to the activity.
            dialog.show(manager, AskDialog::class.java.simpleName)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        debugLog("CourseDetailFragment onCreateView")
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_course_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().replaceStatusBarHeight(view.findViewById<View>(R.id.statusBar2))
        debugLog("CourseDetailFragment onViewCreated")

        // A tab's tag holds the list position where its section starts, and loadBody sets it.
        // Before the first load the tag is null, so a click only changes the highlight.
        view.findViewById<TabViewLayout>(R.id.tabViewLayout).setOnTabSelectListener {
            val tabPosition = it.tag as? Int
            if (tabPosition != null) {
                // Collapses the header so the target section is not pushed down below the expanded
                // app bar.
                view.findViewById<AppBarLayout>(R.id.appBarLayout).setExpanded(false)
                // Set before scrolling so onScrolled does not re-pick a tab while the list moves;
                // it is reset at SCROLL_STATE_IDLE.
                tabScrolling = true
                val recyclerView = requireView().findViewById<TopicDetailRecyclerView>(R.id.recyclerView)
                // The nullable cast plus safe call skip the scroll when the list has no layout
                // manager.
                val layout = recyclerView.layoutManager as LinearLayoutManager?
                layout?.scrollToPositionWithOffset(tabPosition, 0)
            }
            // -1 matches none of 0, 1 or 2, so all three tabs are cleared and only the clicked
            // view is then selected.
            selectTab(-1)
            (it as? TabView)?.select(true)
        }
        // selectTab treats positions 0, 1 and 2 as these three views in this order: intro,
        // catalog, appraise.
        view.findViewById<TabView>(R.id.tabIntro).bind(0, TabInfo(R.string.course_intro.str()), true, true)
        view.findViewById<TabView>(R.id.tabCatalog).bind(1, TabInfo(R.string.course_catalog.str()), true)
        view.findViewById<TabView>(R.id.tabAppraise).bind(2, TabInfo(R.string.course_appraise.str()), true)

        // Uses the cached coterie's theme colour when coterie, space and theme_color are all
        // present; otherwise the layout's own colours stay.
        CoterieStore.getCoterie(args.identifier)?.space?.theme_color?.let { themeColor ->
            view.findViewById<LinearLayout>(R.id.llBuy).background =
                requireActivity().roundBackground(radius = 20f.dpToPxFloat(), color = themeColor.color())
            view.findViewById<AppCompatTextView>(R.id.tvAudition).setTextColor(themeColor.color())
        }

        // Works from the last loaded detail, so a click before the first load does nothing.
        // chargeMode 0 joins for free, and a true joinSuccess then triggers reload(); any other
        // mode opens the purchase screen.
        view.findViewById<LinearLayout>(R.id.llBuy).setOnClickListener {
            courseDetailViewModel.courseDetail().value?.let {
                if (it.courseDetailResponse.chargeMode == 0) {
                    joinCourseViewModel.joinCourseFree(args.identifier, args.courseId)
                } else {
                    CourseNavigator.openBuyCourse(
                        requireActivity() as AppBaseActivity,
                        args.identifier,
                        it.courseDetailResponse
                    )
                }
            }
        }

        // Reuses the catalog tab's click, so the header collapses and the list jumps to the
        // lessons, where trial lessons are shown.
        view.findViewById<AppCompatTextView>(R.id.tvAudition).setOnClickListener {
            requireView().findViewById<TabView>(R.id.tabCatalog).performClick()
        }

        view.findViewById<SwipeRefreshLayout>(R.id.refresh).setProgressViewEndTarget(false, 400)
        // A pull-to-refresh goes through reload(), the same path as the first load.
        view.findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener { reload() }

        (requireView().findViewById<TopicDetailRecyclerView>(R.id.recyclerView).layoutManager as LinearLayoutManager)
            .orientation = LinearLayoutManager.VERTICAL
        // Keeps the tab highlight in step with manual scrolling. The sections are checked from the
        // bottom up, and the first whose start is at or above the first visible row wins.
        requireView().findViewById<TopicDetailRecyclerView>(R.id.recyclerView).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (tabScrolling) return
                // Example: tags intro=0, catalog=9, appraise=20 and first=12. The appraise check
                // fails (12<20), the catalog check passes (12>=9), so selectTab(1) runs.
                val first = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                val appraise = requireView().findViewById<TabView>(R.id.tabAppraise).tag as Int?
                if (appraise != null && first >= appraise ) {
                    selectTab(2)
                } else {
                    val catalog = requireView().findViewById<TabView>(R.id.tabCatalog).tag as Int?
                    if (catalog != null && first >= catalog) {
                        selectTab(1)
                    } else {
                        val intro = requireView().findViewById<TabView>(R.id.tabIntro).tag as Int?
                        if (intro != null && first >= intro) {
                            selectTab(0)
                        }

                    }
                }
            }

            // Only the idle state ends a tab-driven scroll; dragging or settling keeps onScrolled
            // muted.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    tabScrolling = false
                }
            }
        })
        // loadMoreListener belongs to the base fragment; its calls end up in onLoadMore below.
        requireView().findViewById<TopicDetailRecyclerView>(R.id.recyclerView).addOnScrollListener(loadMoreListener)
        setupToolbar()

        val adapter = adapter
        adapter.e()
        adapter.registerDetail(mapOf("identifier" to args.identifier))

        adapter.a(SettingTitleHolder::class.java)
        adapter.a(CoterieDetailActivity.Companion.CommentEmptyViewHolder::class.java)

        // Each holder gets the identifier from args, and the score and lesson holders also get
        // courseId. The lesson holder gets lessonClickListener and the rating holder gets
        // appraiseListener.
        adapter.a(CourseSpeakerHolder::class.java, null, mapOf("identifier" to args.identifier))
        adapter.a(CourseScoreHolder::class.java, null, mapOf("identifier" to args.identifier, "courseId" to args.courseId))
        adapter.a(CourseLessonHolder::class.java, lessonClickListener, mapOf("identifier" to args.identifier, "courseId" to args.courseId))
        adapter.a(CourseAppraiseHolder::class.java, appraiseListener, mapOf("identifier" to args.identifier))

        requireView().findViewById<TopicDetailRecyclerView>(R.id.recyclerView).bindAdapter(adapter)

        // The observers are bound to viewLifecycleOwner, so they are dropped with the view and
        // added again on the next onViewCreated.
        observeViewModels()
        reload()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // hashCode tells fragment instances apart in the log.
        debugLog("CourseDetailFragment onCreate ${this.hashCode()}")
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        debugLog("CourseDetailFragment onActivityCreated")
    }

    private fun observeViewModels() {
        courseDetailViewModel.courseDetail().observe(viewLifecycleOwner, Observer {
            //设置新的数据
            loadBody(it)
            // reload and onLoadMore set refreshEnabled to true before a request, and every
            // observer here sets it back to false when a result arrives.
            refreshEnabled = false
        })
        courseDetailViewModel.scoreList().observe(viewLifecycleOwner, Observer {
            // Every MemberRatingResponse the adapter already holds is removed before it.data is
            // passed to adapter.b, so ratings from an earlier list do not stay beside the new
            // ones.
            adapter.removeDatas(adapter.a().filterIsInstance<MemberRatingResponse>().toMutableList())
            adapter.b(it.data)
            // title holds the lastId of the newest ratings page, and onLoadMore sends it back as
            // the cursor.
            title = it.meta.lastId ?: ""
            loadMoreEnabled = it.meta.more
            refreshEnabled = false
        })
        courseDetailViewModel.appraiseList().observe(viewLifecycleOwner, Observer {
            // Load-more stays on only while pages still bring rows; the first empty or null page
            // turns it off.
            loadMoreEnabled = !it.data.isNullOrEmpty()
            if (!it.data.isNullOrEmpty()) {
                // A non-empty page mutes tab syncing until the list is next idle, so the tab does
                // not jump while the new rows are laid out.
                tabScrolling = true
            }
            adapter.b(it.data)
            title = it.meta.lastId ?: ""
            refreshEnabled = false
        })
        // Only true reloads the page; false or null is ignored.
        joinCourseViewModel.joinSuccess.observe(viewLifecycleOwner, Observer {
            if (it == true) {
                reload()
            }
        })
    }

    /**
     * Shows the refresh spinner at once; loadBody hides it when the courseDetail observer delivers
     * the result.
     */
    fun reload() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = true
        refreshEnabled = true
        courseDetailViewModel.loadCourseDetail(args.identifier, args.courseId)
    }

    /**
     * Example: selectTab(1) deselects intro and appraise and selects catalog; any value outside
     * 0..2 clears all three.
     */
    fun selectTab(position: Int) {
        requireView().findViewById<TabView>(R.id.tabIntro).select(position == 0)
        requireView().findViewById<TabView>(R.id.tabCatalog).select(position == 1)
        requireView().findViewById<TabView>(R.id.tabAppraise).select(position == 2)
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, where the adapter's rows may be
     * touched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioState2Event(event: AudioStateEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} AudioState2Event $event")
        adapter.detailAudio(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioSpeedEvent(event: AudioSpeedEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} AudioSpeedEvent $event")
        // The import alias maps detailAudio to detailAudioSpeed, so this call resolves by argument
        // type to the speed variant, and the call above to the state variant.
        adapter.detailAudio(event)
    }

    /**
     * Fills the header, rebuilds the list section by section and sets the bottom bar. Each
     * section's start position goes into its tab's tag for the scroll and click logic above.
     */
    private fun loadBody(info: CourseDetailInfo) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
        title = info.scoreList.meta.lastId ?: ""
        loadMoreEnabled = info.scoreList.meta.more
        showGlobalLoading(visible = false)

        // A course that is neither bought nor at sellStatus 1 only shows a toast. The header, tabs
        // and list keep their earlier contents, but the spinner and global loading are already
        // cleared.
        if (!info.courseDetailResponse.isBuy && info.courseDetailResponse.sellStatus != 1) {
            showToast(R.string.course_unavailable.str())
            return
        }
        // False when lessons is null or no lesson passes isTryStudy.
        val canAudition = info.courseDetailResponse.lessons?.any { it.isTryStudy() } ?: false
        // The share button shows only when sellStatus is 1, whether or not the course is bought.
        requireView().findViewById<AppCompatImageView>(R.id.ivShare).setVisible(info.courseDetailResponse.sellStatus == 1)

        GlideLoader.with(requireActivity())
            .load(info.courseDetailResponse.courseCoverUrl)
            .placeholder(R.drawable.feed_image_placeholder)
            .transform(com.bumptech.glide.load.resource.bitmap.CenterCrop())
            .into(requireView().findViewById<AppCompatImageView>(R.id.ivCourseImage))
        requireView().findViewById<AppCompatTextView>(R.id.tvStudyCount).text = String.format(
            R.string.course_study_people_count.str(),
            info.courseDetailResponse.courseMember
        )
        requireView().findViewById<AppCompatTextView>(R.id.tvCourseIntro).text =
            info.courseDetailResponse.intro
        requireView().findViewById<AppCompatTextView>(R.id.tvCourseTitle).text =
            info.courseDetailResponse.courseTitle

        requireView().findViewById<TabView>(R.id.tabIntro).setTabInfo(TabInfo(R.string.course_intro.str()))
        // The catalog tab gets the trial icon only if some lesson is a trial and the user has not
        // bought the course.
        requireView().findViewById<TabView>(R.id.tabCatalog).setTabInfo(TabInfo(
            R.string.course_catalog.str(),
            if (canAudition && !info.courseDetailResponse.isBuy) R.drawable.icon_lesson_try_study else null))
        // The ratings tab subtitle shows the headcount from the score response, not the number of
        // loaded ratings.
        requireView().findViewById<TabView>(R.id.tabAppraise).setTabInfo(TabInfo(
            R.string.course_appraise.str(),
            subTitle = String.format(
                R.string.appraise_count.str(),
                info.couseScoreResponse.headcount
            )
        ))

        adapter.c()

        //简介加标题
        requireView().findViewById<TabView>(R.id.tabIntro).tag = 0
        // The intro section starts at position 0: a 25 dp Division, the detail title, then the
        // body rendered by showBody.
        adapter.b(Division(0, 25f.dpToPx()))
        adapter.b(
            SettingTitleData(
                R.string.course_detail.str(),
                R.color.colorTitleTextLevel1.color(),
                18f,
                18f.dpToPx(),
                Typeface.DEFAULT_BOLD
            )
        )
        // showBody needs the cached coterie's space; without it the course body is left out, but
        // the surrounding rows are still added.
        CoterieStore.getCoterie(args.identifier)?.space?.let {
            requireView().findViewById<TopicDetailRecyclerView>(R.id.recyclerView).showBody(
                it,
                info.courseDetailResponse.courseDetail ?: "",
                info.courseDetailResponse.courseDetailAttachments
            )
        }
        adapter.b(Division(0, 25f.dpToPx()))
        // With a member: title, 12 dp gap, member row, then the introduce text if present. Without
        // a member, the speaker section appears only when introduce is non-null.
        if (info.courseDetailResponse.member != null) {
            adapter.b(
                SettingTitleData(
                    R.string.course_speaker.str(),
                    R.color.colorTitleTextLevel1.color(),
                    18f,
                    18f.dpToPx(),
                    Typeface.DEFAULT_BOLD
                )
            )
            adapter.b(Division(0, 12f.dpToPx()))
            adapter.b(info.courseDetailResponse.member)
            info.courseDetailResponse.introduce?.let { text ->
                CoterieStore.getCoterie(args.identifier)?.space?.let {
                    requireView().findViewById<TopicDetailRecyclerView>(R.id.recyclerView).showBody(
                        it,
                        text,
                        info.courseDetailResponse.introduceAttachments
                    )
                }
            }
            adapter.b(Division(0, 25f.dpToPx()))
        } else {
            info.courseDetailResponse.introduce?.let { text ->
                adapter.b(
                    SettingTitleData(
                        R.string.course_speaker.str(),
                        R.color.colorTitleTextLevel1.color(),
                        18f,
                        18f.dpToPx(),
                        Typeface.DEFAULT_BOLD
                    )
                )
                adapter.b(Division(0, 12f.dpToPx()))
                CoterieStore.getCoterie(args.identifier)?.space?.let {
                    requireView().findViewById<TopicDetailRecyclerView>(R.id.recyclerView).showBody(
                        it,
                        text,
                        info.courseDetailResponse.introduceAttachments
                    )
                }
                adapter.b(Division(0, 25f.dpToPx()))
            }
        }

        //目录
        requireView().findViewById<TabView>(R.id.tabCatalog).tag = adapter.a().size
        // The catalog tag was just set to adapter.a().size, read before this title row is passed
        // to adapter.b, so the catalog scroll target is this title.
        adapter.b(
            SettingTitleData(
                R.string.course_catalog.str(),
                R.color.colorTitleTextLevel1.color(),
                18f,
                18f.dpToPx(),
                Typeface.DEFAULT_BOLD
            )
        )
        adapter.b(Division(0, 20f.dpToPx()))
        // Each lesson is annotated before it reaches the adapter: its index, the course's bought
        // flag, and lastStudyed for the lesson whose lessonId matches.
        info.courseDetailResponse.lessons?.let {
            for (lesson in it) {
                // indexOf gives the index of the first element equal to lesson, found by a fresh
                // search for each lesson.
                lesson.position = info.courseDetailResponse.lessons.indexOf(lesson)
                lesson.isBuy = info.courseDetailResponse.isBuy
                if (lesson.lessonId == info.courseDetailResponse.lastStudyed?.lessonId) {
                    lesson.nativeLastStudyed = info.courseDetailResponse.lastStudyed
                }
            }
            adapter.b(it)
        }

        adapter.b(Division(0, 2f.dpToPx()))

        //评价
        requireView().findViewById<TabView>(R.id.tabAppraise).tag = adapter.a().size
        // The appraise tag, set just above in the same way, points at this score summary row,
        // which heads the ratings section.
        adapter.b(info.couseScoreResponse)
        // A null or empty first page gets one CommentEmpty placeholder instead of rating rows.
        if (info.scoreList.data.isNullOrEmpty()) {
            adapter.b(CoterieDetailActivity.Companion.CommentEmpty(R.string.appraise_empty.str()))
        } else {
            adapter.b(info.scoreList.data)
        }

        // For a bought course, after 200 ms the ratings tab is clicked if scrollToAppraise is set,
        // otherwise the catalog tab; the bottom bar is hidden.
        if (info.courseDetailResponse.isBuy) {
            //默认选中 catalog
            requireView().findViewById<TabView>(R.id.tabCatalog).postDelayed({
                // Runs 200 ms later through the view's message queue; the click goes through the
                // tab listener, which collapses the header and scrolls.
                if (scrollToAppraise) {
                    requireView().findViewById<TabView>(R.id.tabAppraise).performClick()
                    scrollToAppraise = false
                } else {
                    requireView().findViewById<TabView>(R.id.tabCatalog).performClick()
                }
            }, 200)
            requireView().findViewById<LinearLayout>(R.id.rlNotBuy).setVisible(false)
        } else {
            // For a course not bought, the purchase bar shows, and the trial link shows only when
            // canAudition is true.
            requireView().findViewById<LinearLayout>(R.id.rlNotBuy).setVisible(true)
            requireView().findViewById<AppCompatTextView>(R.id.tvAudition).setVisible(canAudition)
            // chargeMode 0 shows the free label and hides the original price; any other mode shows
            // priceRmb and a struck-through priceFake.
            if (info.courseDetailResponse.chargeMode == 0) {
                requireView().findViewById<AppCompatTextView>(R.id.tvOriPrice).setVisible(false)

                requireView().findViewById<AppCompatTextView>(R.id.tvActPrice).text =
                    R.string.buy_course_with_price_free.str()
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.tvOriPrice).setVisible(true)

                requireView().findViewById<AppCompatTextView>(R.id.tvActPrice).text =
                    String.format(R.string.buy_course_with_price.str(), info.courseDetailResponse.priceRmb)
                requireView().findViewById<AppCompatTextView>(R.id.tvOriPrice).text =
                    String.format(R.string.course_origin_price.str(), info.courseDetailResponse.priceFake)
                // Adds STRIKE_THRU_TEXT_FLAG to the paint's flags without clearing the ones
                // already set.
                requireView().findViewById<AppCompatTextView>(R.id.tvOriPrice).paint.let { it.flags = it.flags or Paint.STRIKE_THRU_TEXT_FLAG }
                //价格相等就不显示
                if (info.courseDetailResponse.priceFake == info.courseDetailResponse.priceRmb) {
                    // When the two prices are equal, the struck-through price would repeat the
                    // real one, so it is hidden.
                    requireView().findViewById<AppCompatTextView>(R.id.tvOriPrice).setVisible(false)
                }
            }
            // Runs in viewLifecycleOwner's lifecycleScope, so it is cancelled if the view is
            // destroyed within the 200 ms delay. It only highlights the intro tab and does not
            // scroll.
            viewLifecycleOwner.lifecycleScope.launch {
                delay(200)
                requireView().findViewById<TabView>(R.id.tabIntro).select(true)
            }
        }
    }

    /**
     * Asks for the next ratings page after the cursor in title; the result arrives through the
     * appraiseList observer.
     */
    override fun onLoadMore(page: Int) {
        refreshEnabled = true
        courseDetailViewModel.loadMoreAppraise(args.identifier, args.courseId, title)
    }

    /**
     * Wires back and share, hides the middle title at first, and registers this fragment for app
     * bar offsets so onOffsetChanged can fade the toolbar.
     */
    private fun setupToolbar() {
        requireView().findViewById<AppCompatImageView>(R.id.ivBack).setOnClickListener {
            requireActivity().onBackPressed()
        }
        requireView().findViewById<EmojiAppCompatTextView>(R.id.midTitle).text =
            R.string.course_detail.str()
        // Starts fully transparent; onOffsetChanged raises it as the header collapses.
        requireView().findViewById<EmojiAppCompatTextView>(R.id.midTitle).alpha = 0f
        requireView().findViewById<AppBarLayout>(R.id.appBarLayout).addOnOffsetChangedListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.ivShare).setOnClickListener {
            bindShare()
        }
    }

    /**
     * Example: i=-150 with totalScrollRange 300 gives alpha 0.5, a toolbar background alpha of 127
     * and the light icons. Past 0.8 the dark icons are used.
     */
    override fun onOffsetChanged(layout: AppBarLayout?, i: Int) {
        view?.findViewById<Toolbar>(R.id.toolbar)?.let {
            val offset = abs(i)
            // When layout is null the elvis return leaves the method with no changes.
            val alpha = offset.toFloat() / (layout?.totalScrollRange?.toFloat() ?: return)
            requireView().findViewById<Toolbar>(R.id.toolbar)
                .setBackgroundColor(
                    (R.color.colorToolBarBg
                        .color()).colorWithAlpha((255 * alpha).toInt())
                )
            if (alpha > 0.8) {
                requireView().findViewById<AppCompatImageView>(R.id.ivBack)
                    .setImageResource(R.drawable.svg_back_dark)
                requireView().findViewById<AppCompatImageView>(R.id.ivShare)
                    .setImageResource(R.drawable.svg_live_share_dark)
            } else {
                requireView().findViewById<AppCompatImageView>(R.id.ivBack)
                    .setImageResource(R.drawable.svg_back_light)
                requireView().findViewById<AppCompatImageView>(R.id.ivShare)
                    .setImageResource(R.drawable.svg_live_share)
            }
            requireView().findViewById<EmojiAppCompatTextView>(R.id.midTitle).alpha = alpha
            // Pull-to-refresh is enabled only at offset 0, when the header is fully expanded, so
            // it does not fire while the header is collapsing.
            requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isEnabled = i == 0
        }
    }

    /**
     * Only RESULT_OK is handled. Code 88 reloads and asks the next loadBody to jump to ratings;
     * code 87 goes through joinSuccess, whose observer calls reload().
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                88 -> {
                    scrollToAppraise = true
                    reload()
                }
                87 -> {
                    joinCourseViewModel.joinSuccess.value = true
                }
            }
        }
    }

    override fun getRegister(): Register
        = Register.CD

    /**
     * Builds a ShareDialog with configSelfShare. Its second action opens ShareToXActivity with a
     * CourseMessage made from the identifier, the share title and image, and the courseId.
     */
    override fun createShareDialog(shareInfo: ShareInfo): ShareDialog {
        val shareToFriendCircle = arrayOf<String>()
        val shareToWechatFriend = {
            val params = CourseMessage(args.identifier, shareInfo.title, shareInfo.image, args.courseId)
            val context = context as AppCompatActivity
            ShareToXActivity.start(context, true, sharedCourse = params)
            Unit
        }
        // The cast means the host activity must be an AppBaseActivity; context inside the share
        // action must likewise be an AppCompatActivity.
        val shareDialog = ShareDialog(requireActivity() as AppBaseActivity, shareInfo)
        return shareDialog.configSelfShare(shareToFriendCircle, shareToWechatFriend)
    }

    /**
     * Loads share info of type SHARE_COURSE for the identifier and courseId pair, and passes it to
     * result through ShareViewModel.
     */
    override fun setShareCallback(result: (shareInfo: ShareInfo) -> Unit) {
        ViewModelProvider(this).get(ShareViewModel::class.java).loadShareInfo(
            arrayOf(args.identifier, args.courseId), ShareViewModel.Companion.SHARETYPE.SHARE_COURSE, result
        )
    }
}
