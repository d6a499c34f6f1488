/*
 * Shows one course lesson: a video player on top and, below it, one recycler list with the course
 * summary, the lesson list, the lesson body and the paged discussion. loadLessonDetail zips the
 * course, lesson and first comment page into one result and stores the three responses in fields.
 * It then rebuilds the list through renderIfReady and calls playLesson, which fetches play
 * credentials and hands them to configPlayer. Later comment pages use the inherited title field as
 * a cursor holding the last loaded commentId. lessonId changes in place when another lesson is
 * picked by event or follows on completion, and back presses first leave full screen, then may
 * move the player into a floating window.
 */
package com.renrorel.coterie.ui.course

import android.content.res.Configuration
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.coterie.CourseNavigator
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.common.ActivityUtils
import com.renrorel.coterie.common.event.Register
import com.renrorel.coterie.common.permission.FloatWindowManager
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPxFloat as dpToFloat
import com.renrorel.coterie.extension.dpToPx as dpToInt
import com.renrorel.coterie.extension.roundedDrawable as gradientDrawable
import kotlin.collections.lastOrNull as lastComment
import com.renrorel.coterie.extension.registerDetail
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.im.presentation.model.CourseMessage
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.share.ShareDialog
import com.renrorel.coterie.share.ShareHelper
import com.renrorel.coterie.share.ShareViewModel
import com.renrorel.coterie.share.ShareViewModel.Companion.SHARETYPE
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.browser.data.ShareInfo
import com.renrorel.coterie.ui.course.model.AddCommendSuccessEvent
import com.renrorel.coterie.ui.course.model.AddReplySuccessEvent
import com.renrorel.coterie.ui.course.model.CourseDetailResponse
import com.renrorel.coterie.ui.course.model.LessonComment
import com.renrorel.coterie.ui.course.model.LessonCommentListResponse
import com.renrorel.coterie.ui.course.model.LessonDetailResponse
import com.renrorel.coterie.ui.course.model.SelectLessonEvent
import com.renrorel.coterie.ui.course.viewModel.CourseLessonViewModel
import com.renrorel.coterie.ui.course.viewModel.JoinCourseViewModel
import com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.coterie.ui.home.coterie.feed.LinearLayoutManagerAccurateOffset
import com.renrorel.coterie.ui.home.coterie.punch.ShareProvider
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.TabInfo
import com.renrorel.coterie.widget.TabView
import com.renrorel.coterie.widget.TabViewLayout
import com.renrorel.coterie.widget.TopicDetailRecyclerView
import com.renrorel.coterie.widget.card.SettingTitleData
import com.renrorel.coterie.widget.card.SettingTitleHolder
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.dialog.QuickCommentDialog
import com.renrorel.coterie.widget.float_.CourseFloatView
import com.renrorel.coterie.widget.share.ShareToXActivity
import com.renrorel.coterie.widget.video.UVWAliPlayerView
import com.renrorel.coterie.widget.video.UVWPlayer
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function3
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe

class CourseLessonFragment : AppBaseFragment(), ActivityUtils, ShareProvider {

    companion object {
        /**
         * Holds the three responses of one lesson load together; LessonRequestZipper builds it
         * from the zip in loadLessonDetail.
         */
        @Keep class LessonRequest(
            val lessonDetailResponse: LessonDetailResponse,
            val courseDetailResponse: CourseDetailResponse,
            val lessonCommentListResponse: LessonCommentListResponse
        )
    }

    /**
     * The zip in loadLessonDetail passes its sources in the order course, lesson, comments, so
     * apply gets the course as t1 and the lesson as t2 and swaps them into the constructor order,
     * which takes the lesson first.
     */
    private object LessonRequestZipper : Function3<CourseDetailResponse, LessonDetailResponse, LessonCommentListResponse, LessonRequest> {
        override fun apply(t1: CourseDetailResponse, t2: LessonDetailResponse, t3: LessonCommentListResponse): LessonRequest {
            return LessonRequest(t2, t1, t3)
        }
    }

    private object LoadErrorIgnorer : Consumer<Throwable> {
        override fun accept(p0: Throwable?) {
            swallowError(p0)
        }

        private fun swallowError(p0: Throwable?) {
        }
    }

    private object LessonErrorIgnorer : Consumer<Throwable> {
        override fun accept(p0: Throwable?) {
            swallowError(p0)
        }

        private fun swallowError(p0: Throwable?) {
        }
    }

    /**
     * Error handler for loadComments: accept does nothing, so a failed comment page leaves the
     * list, the cursor and the load-more flags as they were and shows nothing to the user.
     */
    private object CommentErrorIgnorer : Consumer<Throwable> {
        override fun accept(p0: Throwable?) {
            swallowError(p0)
        }

        private fun swallowError(p0: Throwable?) {
        }
    }

    private val args: CourseLessonFragmentArgs by navArgs()

    /**
     * Both view models are scoped to this fragment through ViewModelProvider(this) and created on
     * first use.
     */
    private val joinCourseViewModel by lazy {
        ViewModelProvider(this).get(JoinCourseViewModel::class.java)
    }
    private val lessonViewModel by lazy {
        ViewModelProvider(this).get(CourseLessonViewModel::class.java)
    }

    /**
     * The three responses of the last accepted load; renderIfReady draws only when all three are
     * non-null, and canPlayLesson, askForFloatWindow and the comment click handlers read them
     * later.
     */
    private var courseDetail: CourseDetailResponse? = null
    private var lessonDetail: LessonDetailResponse? = null
    private var commentList: LessonCommentListResponse? = null
    /**
     * Video id plus playAuth from the last successful getLessonVideo call; set to null when the
     * lesson can't be played, so configPlayer passes no credentials.
     */
    private var videoUrlData: UVWPlayerView.Companion.VideoUrlData? = null
    /**
     * True while a scroll started by a tab tap runs, or after a non-empty comment page, telling
     * the scroll listener not to change the selected tab; reset to false each time scrolling goes
     * idle.
     */
    private var commentsLoaded = false

    /**
     * Whole seconds of the current position, updated by the player's progress listener and sent by
     * reportProgress.
     */
    private var playbackSeconds = 0
    private val lessonAdapter = MoreAdapter()
    /**
     * identifier and courseId come from the navigation arguments once; lessonId starts from them
     * too but is replaced by selectLesson and playNextLesson, so args.lessonId can differ from it
     * later.
     */
    private var identifier: String = ""
    private var lessonId: String = ""
    private var courseId: String = ""
    private val commentClickListener: CommentClickListener = CommentClickListener()
    /**
     * True until the player reports a start; while false, configPlayer returns at once, so a
     * pull-to-refresh or purchase reload does not reset a playing video. Completion and
     * selectLesson set it back to true.
     */
    private var canRefreshPlayer: Boolean = true

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // FLAG_SECURE is set on the host activity's window, which keeps its content out of
        // screenshots and off non-secure displays.
        requireActivity().window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        FloatWindowManager.getInstance().hide()
        return inflater.inflate(R.layout.activity_course_lesson, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The ids must be read first, since setupViews and loadLessonDetail both read these
        // fields.
        identifier = this.args.identifier
        courseId = this.args.courseId
        lessonId = this.args.lessonId
        setupViews()
        setupRecyclerView()
        loadLessonDetail()

        // A successful free join, started from the buy button in renderPrice, reloads the whole
        // lesson so isBuy and the playable state are read fresh.
        joinCourseViewModel.joinSuccess.observe(viewLifecycleOwner, Observer<Boolean> {
            if (it == true) {
                loadLessonDetail()
            }
        })
    }

    private fun loadLessonDetail() {
        // Clearing title drops the comment cursor, so the first page comes from the start;
        // load-more is enabled again until loadComments reads meta.more.
        title = ""
        loadMoreEnabled = true
        val comments = lessonViewModel.getLessonComments(lessonId)
        val lesson = lessonViewModel.getLessonDetail(identifier, lessonId)
        // Observable.zip emits only after each of the three requests has produced a value, and an
        // error from any one of them goes to the error handler below, so nothing is stored unless
        // all three succeed.
        val zip = Observable.zip(
            lessonViewModel.getCourseDetail(courseId),
            lesson,
            comments,
            LessonRequestZipper
        ).subscribe({
            // Data is kept only when both the lesson and the course have status 1. Otherwise the
            // previous content stays and only a toast is shown.
            // The refresh spinner is cleared whatever the status.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
            if (it.lessonDetailResponse.status == 1 && it.lessonDetailResponse.courseStatus == 1) {
                this.lessonDetail = it.lessonDetailResponse
                this.courseDetail = it.courseDetailResponse
                this.commentList = it.lessonCommentListResponse


                // title becomes the commentId of the last comment on this first page, or "" when
                // the page is empty, and loadComments passes it as the cursor for the next page.
                // It is set before renderIfReady because renderComments checks it.
                title = commentList?.data?.lastComment()?.commentId ?: ""
                renderIfReady()
                // playLesson runs after the fields are set because canPlayLesson and the video
                // request read courseDetail and lessonDetail.
                playLesson()
            } else {
                ToastUtils.show(stringOf(R.string.course_disappear))
            }
        }, {
            // On failure the spinner is stopped and the error message, if any, is shown; the
            // fields keep the previous lesson.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
            it.message?.let { msg -> ToastUtils.show(msg) }
        })
        RequestHelper.attach(zip, this)
    }

    /**
     * Either fetches play credentials for the current lesson or, for a locked lesson, shows the
     * buy tip and clears videoUrlData; both paths end in configPlayer, which does nothing while
     * canRefreshPlayer is false.
     */
    private fun playLesson() {
        LogUtils.log("getLessonPlay ${canPlayLesson()}")
        val detailPlayer = requireView().findViewById<UVWPlayerView>(R.id.detailPlayer)
        if (canPlayLesson()) {
            // A null videoId is sent as an empty string, and the same fallback is used for
            // VideoUrlData below.
            val v = lessonViewModel.getLessonVideo(
                identifier,
                courseId,
                lessonDetail?.videoId ?: "",
                lessonId
            ).subscribe({
                detailPlayer.videoOperatorView.hideCover()
                videoUrlData = UVWPlayerView.Companion.VideoUrlData(lessonDetail?.videoId ?: "", it.playAuth)
                configPlayer()
                autoPlay()
            }, {
                it.message?.let { msg -> ToastUtils.show(msg) }
            })

            RequestHelper.attach(v, this)
        } else {
            detailPlayer.videoOperatorView.showTip(stringOf(R.string.buy_course_desc_1))
            videoUrlData = null
            configPlayer()
        }
    }

    private fun autoPlay() {
        // The 100 ms delay runs in the view's lifecycle scope, so it is cancelled if the view is
        // destroyed first. Playability is checked again after the wait, and play is called only
        // when the operator view reports no start yet, so a playing video is not restarted.
        viewLifecycleOwner.lifecycleScope.launch {
            delay(100)
            if (canPlayLesson()) {
                with(requireView().findViewById<UVWPlayerView>(R.id.detailPlayer)) {
                    if (!videoOperatorView.hasStarted) {
                        play()
                    }
                }
            }
        }
    }

    /**
     * A lesson can play when the course is bought or the lesson itself has auditionStatus 1; with
     * no data loaded, both checks are false.
     */
    private fun canPlayLesson(): Boolean {
        return courseDetail?.isBuy == true || lessonDetail?.auditionStatus == 1
    }

    private fun setupViews() {
        // Tab positions 0 and 1 are what the select listener reads back from the R.id.tag_position
        // tag.
        requireView().findViewById<TabView>(R.id.tabDetail).bind(0, TabInfo(stringOf(R.string.detail)), true)
        requireView().findViewById<TabView>(R.id.tabDiscuss).bind(1, TabInfo(stringOf(R.string.discuss)), true)
        requireView().findViewById<TabViewLayout>(R.id.tabViewLayout).setOnTabSelectListener {
            // Set before the smooth scroll so the scroll listener leaves the chosen tab alone
            // until scrolling stops.
            commentsLoaded = true
            when (it.getTag(R.id.tag_position) as Int) {
                1 -> {
                    // The discussion starts at the first Int in the adapter list, which is the
                    // comment count renderComments hands to the adapter. With no such item the
                    // list scrolls to the top, the same as the detail tab.
                    val commentStartIndex = lessonAdapter
                        .list
                        .indexOfFirst { o -> o is Int }
                    requireView().findViewById<TopicDetailRecyclerView>(R.id.recyclerView).smoothScrollToPosition(
                        if (commentStartIndex >= 0) commentStartIndex else 0
                    )
                }
                else -> {
                    requireView().findViewById<TopicDetailRecyclerView>(R.id.recyclerView).smoothScrollToPosition(0)
                }
            }
            // Both tabs are cleared and the tapped one selected, so exactly one tab shows as
            // selected.
            requireView().findViewById<TabView>(R.id.tabDetail).select(false)
            requireView().findViewById<TabView>(R.id.tabDiscuss).select(false)
            (it as TabView).select(true)
        }
        requireView().findViewById<FrameLayout>(R.id.fakeComment).setOnClickListener {
            // Opens the quick comment dialog for this coterie; lessonId is null if no lesson has
            // been accepted yet.
            QuickCommentDialog
                .newInstance()
                .also {
                    it.coterieId = identifier
                    it.lessonId = lessonDetail?.lessonId
                }.show(childFragmentManager, "dialog")
        }
        // Pull-to-refresh reruns all three requests; the spinner is cleared in both handlers of
        // loadLessonDetail.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            loadLessonDetail()
        }
        requireView().findViewById<UVWPlayerView>(R.id.detailPlayer)
            .findViewById<AppCompatImageView>(R.id.shareIcon)
            .setOnClickListener { bindShare() }
    }

    /**
     * Nothing is drawn until all three responses are stored. lessonAdapter.c is called with no
     * arguments before the course, header and comment parts are handed over in that order. The tab
     * and scroll code rely on the count Int coming after the header items.
     */
    private fun renderIfReady() {
        if (courseDetail != null && lessonDetail != null && commentList != null) {
            lessonAdapter.c()
            renderLessons(courseDetail!!)
            renderLessonHeader(lessonDetail!!)
            renderComments(commentList!!)
        }
    }

    private fun renderLessons(courseDetailResponse: CourseDetailResponse) {
        // Finds the open lesson's position in the course list; a missing lessonId gives -1, which
        // is clamped to 0, and a null lessons list gives 0. For lessons [a, b, c] and lessonId c,
        // the index is 2.
        val lessonPos = courseDetailResponse.lessons?.map { it.lessonId }?.indexOf(lessonId) ?: 0
        // The index is written into the response object itself, so anything reading
        // currentLessonIndex from it sees the lesson open at render time.
        courseDetailResponse.currentLessonIndex = if (lessonPos < 0) 0 else lessonPos

        LogUtils.log("currentLessonIndex:${courseDetailResponse.currentLessonIndex}")

        lessonAdapter.b(courseDetailResponse)

        // lessons
        val lessons = courseDetailResponse.lessons
        // Each lesson copies the purchase flag from the courseDetail field, which is the same
        // object as the parameter when called through renderIfReady.
        lessons?.forEach { it.isBuy = courseDetail?.isBuy == true }
        if (lessons != null) {
            lessonAdapter.b(LessonList(lessons, lessonId))
        }

        renderPrice(courseDetailResponse)
    }

    private fun renderPrice(response: CourseDetailResponse) {
        // Bought courses show the fake comment bar; all others show the buy bar rlNotBuy instead.
        setVisible(requireView().findViewById<FrameLayout>(R.id.fakeComment), response.isBuy)
        setVisible(requireView().findViewById<RelativeLayout>(R.id.rlNotBuy), !response.isBuy)

        // chargeMode 0 shows the free label without an original price. Any other mode shows
        // priceRmb and a struck-through priceFake, then hides priceFake again when the two match,
        // for example 99 and 99.
        when (response.chargeMode) {
            0 -> {
                setVisible(requireView().findViewById<AppCompatTextView>(R.id.tvOriPrice), false)
                requireView().findViewById<AppCompatTextView>(R.id.tvActPrice).text = stringOf(R.string.buy_course_with_price_free)
            }
            else -> {
                setVisible(requireView().findViewById<AppCompatTextView>(R.id.tvOriPrice), true)
                requireView().findViewById<AppCompatTextView>(R.id.tvActPrice).text = String.format(stringOf(R.string.buy_course_with_price), response.priceRmb)
                requireView().findViewById<AppCompatTextView>(R.id.tvOriPrice).apply {
                    text = String.format(stringOf(R.string.course_origin_price), response.priceFake)
                    // The strike flag is OR-ed into the existing paint flags so the other flags
                    // stay set.
                    paint.flags = paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
                }

                if (response.priceFake == response.priceRmb) {// 原价
                    setVisible(requireView().findViewById<AppCompatTextView>(R.id.tvOriPrice), false)
                }
            }
        }
        // The buy button gets the coterie's theme color as a 20 dp rounded background only when
        // the coterie is cached in CoterieStore and has a theme color.
        val coterie: Coterie? = CoterieStore.getCoterie(args.identifier)?.space
        coterie?.theme_color?.let { themeColor ->
            with(requireView().findViewById<LinearLayout>(R.id.llBuy)) {
                background = requireActivity().gradientDrawable(dpToFloat(20f), themeColor.color())
            }
        }
        // Free courses are joined in place, and joinSuccess then reloads the lesson; paid courses
        // open the purchase screen.
        requireView().findViewById<LinearLayout>(R.id.llBuy).setOnClickListener {
            if (response.chargeMode == 0) {// 免费
                joinCourseViewModel.joinCourseFree(args.identifier, response.id)
            } else {
                CourseNavigator.openPurchase((requireActivity() as AppBaseActivity), args.identifier, response)
            }
        }
        // The share icon on the player shows only when the course's sellStatus is 1.
        requireView().findViewById<UVWPlayerView>(R.id.detailPlayer)
            .findViewById<AppCompatImageView>(R.id.shareIcon)
            .let { setVisible(it, courseDetail?.sellStatus == 1) }
    }

    /**
     * Builds the detail part after the course items. The lesson body is drawn by the recycler
     * view's showBody, and only when the coterie is cached in CoterieStore, so without it the
     * header title appears with no body.
     */
    private fun renderLessonHeader(
        lessonDetailResponse: LessonDetailResponse
    ) {
        lessonAdapter.b(
            Division(0, dpToInt(20f))
        )
        lessonAdapter.b(
            SettingTitleData(
                stringOf(R.string.lesson_detail),
                colorOf(R.color.colorTitleTextLevel1),
                18f,
                dpToInt(18f),
                Typeface.DEFAULT_BOLD
            )
        )

        val coterie = CoterieStore.getCoterie(args.identifier)?.space
        coterie?.let {
            requireView().findViewById<TopicDetailRecyclerView>(R.id.recyclerView).showBody(
                it,
                lessonDetailResponse.content ?: "",
                lessonDetailResponse.attachments
            )
        }

        lessonAdapter.b(
            Division(0, dpToInt(20f))
        )

        lessonAdapter.b(
            Division(colorOf(R.color.colorWindowGreyBg), dpToInt(8f))
        )
    }

    private fun renderComments(
        lessonCommentListResponse: LessonCommentListResponse
    ) {
        // The count comes from the lesson detail, 0 when missing, and is handed to the adapter as
        // a bare Int; the tab, scroll and comment event handlers look for the first Int to find
        // where the discussion starts.
        val count = lessonDetail?.commentCount ?: 0
        lessonAdapter.b(count as Any)

        lessonAdapter.b(lessonCommentListResponse.data)

        // The empty placeholder is added only when the first page has no comments and no cursor is
        // set.
        if (lessonCommentListResponse.data.isEmpty() && title.isEmpty()) {
            lessonAdapter.b(CoterieDetailActivity.Companion.CommentEmpty(stringOf(R.string.comment_empty_lesson)))
        }
    }

    private fun setupRecyclerView() {

        // The holder classes are passed to lessonAdapter.a with their click listeners and an
        // identifier map before the adapter is bound to the recycler view.
        lessonAdapter.e()

        registerDetail(lessonAdapter, mapOf("identifier" to args.identifier))

        lessonAdapter.a(SettingTitleHolder::class.java)

        lessonAdapter.a(LessonListHolder::class.java, null, mapOf("identifier" to args.identifier))

        lessonAdapter.a(DiscussCountViewHolder::class.java)

        lessonAdapter.a(
            LessonHeaderViewHolder::class.java,
            object : MoreClickListener() {
                // Tapping the lesson header item opens the full lesson list for this course.
                override fun onItemClick(view: View, i: Int) {
                    CourseNavigator.openLessonList((requireActivity() as AppBaseActivity), identifier, courseId)
                }
            }
        )

        lessonAdapter.a(CoterieDetailActivity.Companion.CommentEmptyViewHolder::class.java)

        lessonAdapter.a(CommentViewHolder::class.java, commentClickListener, mapOf("identifier" to identifier))
        requireView().findViewById<TopicDetailRecyclerView>(R.id.recyclerView).bindAdapter(lessonAdapter)
        requireView().findViewById<TopicDetailRecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManagerAccurateOffset(requireContext())

        // The load-more listener is removed before being added, so this recycler view holds it
        // only once.
        requireView().findViewById<TopicDetailRecyclerView>(R.id.recyclerView).removeOnScrollListener(loadMoreListener)
        requireView().findViewById<TopicDetailRecyclerView>(R.id.recyclerView).addOnScrollListener(loadMoreListener)
        requireView().findViewById<TopicDetailRecyclerView>(R.id.recyclerView).addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Skipped while a tab-driven scroll runs, or after a comment page arrived,
                    // until the next idle state.
                    if (commentsLoaded) {
                        return
                    }
                    // Picks the tab from the first visible row: above the count item means detail,
                    // below means discuss, and on the count row itself the tab stays. With the
                    // count at 6, row 3 selects detail and row 8 selects discuss; with no count
                    // item the index is -1, so any visible row selects discuss.
                    val topicTabPos = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                    val commentStartIndex = lessonAdapter
                        .list
                        .indexOfFirst { o -> o is Int }

                    if (topicTabPos < commentStartIndex) {
                        requireView().findViewById<TabView>(R.id.tabDiscuss).select(false)
                        requireView().findViewById<TabView>(R.id.tabDetail).select(true)
                    } else if (topicTabPos > commentStartIndex) {
                        requireView().findViewById<TabView>(R.id.tabDetail).select(false)
                        requireView().findViewById<TabView>(R.id.tabDiscuss).select(true)
                    }
                }

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // Clears the suppression once scrolling stops, so the next user scroll syncs
                    // the tabs again.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        commentsLoaded = false
                        return
                    }
                }
            }
        )
    }

    /**
     * Handles a lesson picked elsewhere; the same lesson is ignored, so playback is not reset.
     */
    @Subscribe
    fun selectLesson(selectLessonEvent: SelectLessonEvent) {
        if (selectLessonEvent.lesson.lessonId == lessonId) {
            return
        }
        lessonId = selectLessonEvent.lesson.lessonId
        // Lets configPlayer set up the new lesson even though a started video had set the flag to
        // false; the player is reset before the new data loads.
        canRefreshPlayer = true
        requireView().findViewById<UVWPlayerView>(R.id.detailPlayer).reset()
        loadLessonDetail()
    }

    private fun deleteComment(lessonComment: LessonComment) {
        // The toast and the adapter update run inside the callback given to deleteLessonComment,
        // not right after the call.
        lessonViewModel.deleteLessonComment(identifier, lessonComment.commentId) {
            ToastUtils.show(stringOf(R.string.delete_success))
            lessonAdapter.c(lessonComment)
        }
    }

    @Subscribe
    fun addComment(event: AddCommendSuccessEvent) {
        // Without a count item nothing has been rendered yet, so the event is ignored. Otherwise
        // the position just after the count goes to lessonAdapter.c, the cursor is cleared and
        // comments are fetched from the first page.
        val commentStartIndex = lessonAdapter
            .list
            .indexOfFirst { o -> o is Int }
        if (commentStartIndex < 0) {
            return
        }
        val posToInsert = commentStartIndex + 1
        lessonAdapter.c(posToInsert)
        this.title = ""
        loadComments()
    }

    @Subscribe
    fun addReply(event: AddReplySuccessEvent) {
        // Replies take the same path as new comments: the position after the count item goes to
        // lessonAdapter.c and comments are fetched again from the first page.
        val commentStartIndex = lessonAdapter
            .list
            .indexOfFirst { o -> o is Int }
        if (commentStartIndex < 0) {
            return
        }
        val posToInsert = commentStartIndex + 1
        lessonAdapter.c(posToInsert)
        this.title = ""
        loadComments()
    }

    override fun onLoadMoreRetry() {
        // refreshEnabled is set to true for the retry; loadComments sets it back to false when a
        // page arrives.
        refreshEnabled = true
        loadComments()
    }

    private fun loadComments() {
        // title is the commentId of the last loaded comment, or "" to start from the first page. A
        // non-empty page moves the cursor to its last commentId, an empty page leaves it, and
        // meta.more decides whether more pages are requested.
        val v = lessonViewModel.getLessonComments(lessonId, title).subscribe({
            if (it.data.isNotEmpty()) {
                // A non-empty page also pauses tab syncing until scrolling next goes idle.
                commentsLoaded = true
            }
            lessonAdapter.b(it.data)
            it.data.lastComment()?.commentId?.let {
                this.title = it
            }
            loadMoreEnabled = it.meta.more
            refreshEnabled = false
        }, CommentErrorIgnorer)
        RequestHelper.attach(v, this)
    }

    override fun onStop() {
        super.onStop()
        // Progress is sent each time the fragment stops, with the last seconds from the progress
        // listener.
        reportProgress()
    }

    /**
     * Called when a video completes: leaves full screen, then moves lessonId to the next lesson in
     * course order and reloads. courseDetail and its lessons must be non-null here, as the !!
     * operators throw otherwise. A lessonId not in the list counts as index 0, so the second
     * lesson is loaded.
     */
    private fun playNextLesson() {
        exitFullscreen()
        val lessons = courseDetail!!.lessons
        val thisIdx = (courseDetail?.lessons?.indexOfFirst { it.lessonId == lessonId } ?: 0).coerceAtLeast(0)

        if (thisIdx < lessons!!.size - 1) {
            lessonId = lessons[thisIdx + 1].lessonId
            loadLessonDetail()
        } else {
            // Reached only at the last lesson or with an empty list; progress is then sent as 0
            // seconds and no lesson is loaded.
            if (thisIdx >= lessons.size - 1 || (!courseDetail!!.isBuy && lessons[thisIdx + 1].auditionStatus != 1)) {
                playbackSeconds = 0
                reportProgress()
            }
        }
    }

    private fun reportProgress() {
        // Progress is sent only for a playable lesson, so a locked lesson never sends a position.
        if (canPlayLesson()) {
            lessonViewModel.updateLessonProgress(identifier, lessonId, playbackSeconds)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        with(requireView().findViewById<UVWPlayerView>(R.id.detailPlayer)) {
            // On each configuration change the player height follows the full-screen state:
            // MATCH_PARENT in full screen, 0 otherwise.
            if (videoOperatorView.isFullScreen()) {
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            } else {
                layoutParams.height = 0
            }
        }
    }

    private fun configPlayer() {
        LogUtils.log("canRefreshPlayer：$canRefreshPlayer")
        // Skips all setup once a video has started, until completion or selectLesson sets
        // canRefreshPlayer back to true.
        if (!canRefreshPlayer) {
            return
        }
        // The resume point is used only when the course's last studied lesson is this one;
        // studyProcess is in seconds and becomes milliseconds, so 75 seeks to 75000 ms. Any other
        // lesson starts at 0.
        val getStartSeekMillis: () -> Long = {
            if (courseDetail?.lastStudyed?.lessonId == lessonId) {
                val seek = when (true) {
                    (courseDetail?.lastStudyed != null) -> courseDetail?.lastStudyed?.studyProcess ?: 0L
                    else -> 0L
                }
                LogUtils.log("上次播放到:${seek}s")
                seek * 1000
            } else {
                0L
            }
        }
        // Falls back to an empty cover URL when the lesson has none.
        val getCoverUrl: () -> String = {
            val coverUrl = when (true) {
                (lessonDetail?.coverUrl != null) -> lessonDetail?.coverUrl ?: ""
                else -> ""
            }
            LogUtils.log("getCoverUrl:$coverUrl")
            coverUrl
        }

        with(requireView().findViewById<UVWPlayerView>(R.id.detailPlayer)) {
            LogUtils.log("configPlayer ${this.hasInitPlayer}")
            // The player implementation is created once per player view and kept across lessons.
            if (!this.hasInitPlayer) {
                setPlayerView(UVWAliPlayerView(requireContext()) as UVWPlayer)
            }

            configOperator {
                setCoverUrl(getCoverUrl())
                setSeekTo(getStartSeekMillis())
                // On completion the next lesson load is started, and canRefreshPlayer is set to
                // true right after that call returns.
                setOnCompleteListener {
                    playNextLesson()
                    canRefreshPlayer = true
                }
                setOnPauseListener {
                }
                setOnStartListener {
                    canRefreshPlayer = false
                }
                // Player progress comes in milliseconds and is truncated to whole seconds, so
                // 61500 becomes 61.
                setOnProgressChange {
                    playbackSeconds = (it / 1000).toInt()
                }
            }

            // Credentials are set only when present; for a locked lesson only the cover, the seek
            // point and the listeners are configured.
            videoUrlData?.let {
                this.setVideoAuth(it)
            }
        }
    }

    override fun getRegister(): Register {
        return Register.SS
    }

    /**
     * Share data is requested for the coterie and for args.lessonId, the lesson the fragment was
     * opened with, using the course-lesson share type; result receives the ShareInfo.
     */
    override fun setShareCallback(result: (info: ShareInfo) -> Unit) {
        ViewModelProvider(this).get(ShareViewModel::class.java).also {
            it.loadShareInfo(arrayOf(args.identifier, args.lessonId), SHARETYPE.SHARE_COURSE_LESSON, result)
        }
    }

    /**
     * The dialog's in-app option opens ShareToXActivity in chat mode with a CourseMessage built
     * from the opening arguments and the share title and image; the fragment's context must be an
     * AppCompatActivity for the cast.
     */
    override fun createShareDialog(shareInfo: ShareInfo): ShareDialog {
        return ShareDialog(
            requireActivity() as AppBaseActivity,
            shareInfo
        ).run {
            ShareHelper.configure(this) {
                ShareToXActivity.start(
                    this@CourseLessonFragment.context as AppCompatActivity,
                    toChat = true,
                    sharedCourse = CourseMessage(args.identifier, shareInfo.title, shareInfo.image, args.courseId, args.lessonId)
                )
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Back is consumed when it leaves full screen; otherwise askForFloatWindow decides.
     */
    override fun handlesBackPress(): Boolean {
        val b = exitFullscreen()
        LogUtils.log("backFromFullWindow b:$b")
        return if (b) {
            true
        } else {
            askForFloatWindow()
        }
    }

    /**
     * Leaves full screen by clicking the player's own full-screen button, so the player's toggle
     * code runs; returns whether full screen was active.
     */
    private fun exitFullscreen(): Boolean {
        with(requireView().findViewById<UVWPlayerView>(R.id.detailPlayer)) {
            if (videoOperatorView.isFullScreen()) {
                findViewById<AppCompatImageView>(R.id.fullscreen).performClick()
                return true
            }
            return false
        }
    }

    private fun askForFloatWindow(): Boolean {
        // Only a loaded lesson whose lesson and course status are both 1 can go to a floating
        // window; otherwise back proceeds normally.
        if (lessonDetail == null || lessonDetail?.courseStatus != 1 || lessonDetail?.status != 1) {
            return false
        }

        // The lambda takes the player view out of this layout and hands it, with the current ids
        // and responses, to a CourseFloatView built on the application context.
        val hasFloatPermission = FloatWindowManager.getInstance().applyOrShowFloatWindow(requireContext()) {
            requireView().findViewById<UVWPlayerView>(R.id.detailPlayer).also {
                val oldParent = it.parent as ViewGroup
                oldParent.removeView(it)
            }.let {
                CourseFloatView(context!!.applicationContext).also { floatView ->
                    floatView.identifier = identifier
                    floatView.lessonId = lessonId
                    floatView.courseId = courseId
                    floatView.mLessonDetail = lessonDetail
                    floatView.mCourseDetail = courseDetail
                    floatView.setPlayerView(it)
                }
            }
        }

        // When applyOrShowFloatWindow returns true, false is returned so the normal back handling
        // goes on.
        if (hasFloatPermission) {
            return false
        }

        // Otherwise permission is requested, with a lambda that stops and releases the player and
        // finishes the activity, and true consumes this back press.
        FloatWindowManager.getInstance().requestPermission {
            requireView().findViewById<UVWPlayerView>(R.id.detailPlayer).also {
                it.stop()
                it.release()
            }
            requireActivity().finish()
        }
        return true
    }

    /**
     * Handles clicks inside comment rows; each clicked view must carry its LessonComment as its
     * tag, or the cast fails.
     */
    inner class CommentClickListener : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            val lessonComment: LessonComment = view.tag as LessonComment
            when (view.id) {
                // Delete asks for confirmation first; deleteComment runs only from the positive
                // button.
                R.id.delete -> {
                    AskDialog.newInstance()
                        .also {
                            it.content(stringOf(R.string.confirm_delete_reply))
                            it.positive {
                                deleteComment(lessonComment)
                            }
                        }.show(childFragmentManager, AskDialog::class.java.simpleName)
                }
                // Tapping a comment opens the reply dialog only for a bought course; with no
                // purchase or no loaded course, nothing happens. The dialog's courseId field gets
                // the comment's commentId.
                R.id.contentLayout, R.id.parentLayout -> {
                    courseDetail
                        ?.takeIf { it.isBuy }
                        ?.apply {
                            QuickCommentDialog
                                .newInstance()
                                .also {
                                    it.coterieId = identifier
                                    it.lessonId = lessonDetail?.lessonId
                                    it.lessonComment = lessonComment
                                    it.courseId = lessonComment.commentId
                                }.show(childFragmentManager, "dialog")
                        }
                }
                // Opens the full reply thread and passes whether the course is bought, false when
                // no course is loaded.
                R.id.replyLayout -> {
                    CourseNavigator.openCommentReply(
                        (requireActivity() as AppBaseActivity),
                        identifier,
                        lessonComment.commentId,
                        lessonId,
                        courseDetail?.isBuy == true
                    )
                }
                else -> null
            }
        }

    }

}
