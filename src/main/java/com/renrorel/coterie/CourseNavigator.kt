/*
 * Opens the app's course, lesson, goods and account screens, mostly by starting
 * NavigationHostActivity with a NavGraph that pairs a navigation resource with a start-arguments
 * bundle. Some entry points do other work before opening a screen. Goods methods fire exposure or
 * click records whose results are ignored and which are bound to the activity through
 * bindLifecycle. openGoodsInfo checks whether the coterie's space is blocked, then opens Taobao
 * through the Alibc trade SDK, initializing it on demand. openLessons fetches the course first,
 * then chooses which lesson to open.
 */
package com.renrorel.coterie

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.alibaba.baichuan.android.trade.AlibcTradeSDK
import com.alibaba.baichuan.android.trade.callback.AlibcTradeInitCallback
import com.renrorel.coterie.extension.stringOf as contextString
import com.renrorel.coterie.network.ServerThrowable
import com.renrorel.coterie.network.bindLifecycle
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.browser.BrowserActivity
import com.renrorel.coterie.ui.course.BuyCourseArgs
import com.renrorel.coterie.ui.course.CourseCommentFragmentArgs
import com.renrorel.coterie.ui.course.CourseDetailFragmentArgs
import com.renrorel.coterie.ui.course.CourseFragmentArgs
import com.renrorel.coterie.ui.course.LessonCommentDetailArgs
import com.renrorel.coterie.ui.course.LessonDetailArgs
import com.renrorel.coterie.ui.course.model.CourseDetailResponse
import com.renrorel.coterie.ui.course.viewModel.CourseRepository
import com.renrorel.coterie.ui.login.BindResponsInfo
import com.renrorel.coterie.ui.mall.GoodsDetailArgs
import com.renrorel.coterie.ui.mall.GoodsInfoArgs
import com.renrorel.coterie.ui.mall.model.GoodsInfo
import com.renrorel.coterie.ui.mall.model.openTaobao
import com.renrorel.coterie.ui.mall.viewModel.repository.GoodsRepository
import com.renrorel.coterie.ui.me.ExistAccountInfoFragmentArgs
import com.renrorel.coterie.utils.show as showToast
import com.renrorel.coterie.widget.navigation.NavGraph
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object CourseNavigator {

    /**
     * When the caller gives no request code, 84 is passed. The BindResponsInfo reaches the start
     * destination through ExistAccountInfoFragmentArgs.
     */
    fun navigateToExistAccountInfo(activity: AppBaseActivity, bindResponsInfo: BindResponsInfo, requestCode:Int? = null) {
        NavigationHostActivity.start(
            activity,
            NavGraph(
                navGraphId = R.navigation.nav_exist_account_info_graph,
                startArgs = ExistAccountInfoFragmentArgs(bindResponsInfo).toBundle()
            ),
            requestCode?:84
        )
    }

    /**
     * Both from and goodsInfo are packed into GoodsInfoArgs, and the screen is started with the
     * fixed request code 82.
     */
    fun navigateToEditGoods(activity: AppBaseActivity, from: Int, goodsInfo: GoodsInfo) {
        NavigationHostActivity.start(
            activity,
            NavGraph(
                navGraphId = R.navigation.nav_edit_goods_graph,
                startArgs = GoodsInfoArgs(goodsInfo, from).toBundle()
            ),
            82
        )
    }

    fun navigateToGoodsDetail(activity: AppBaseActivity, goodsId: String, identifier: String) {
        // The exposure record is sent before the screen starts. Its success and error handlers are
        // both empty, so a failed record neither blocks navigation nor shows anything to the user.
        GoodsRepository().recordExposure(identifier, goodsId)
            .subscribe({}, {}).bindLifecycle(activity)

        NavigationHostActivity.start(
            activity,
            NavGraph(
                navGraphId = R.navigation.nav_goods_detail_graph,
                startArgs = GoodsDetailArgs(goodsId, identifier).toBundle()
            )
        )
    }

    fun openGoodsInfo(activity: AppCompatActivity, goodsInfo: GoodsInfo) {
        // The click is recorded only when goodsId is non-null, and a null identifier is sent as an
        // empty string. Because this happens before the checks below, the click is recorded even
        // when nothing ends up opening.
        goodsInfo.goodsId?.let { goodsId ->
            GoodsRepository()
                .recordClick(goodsInfo.identifier.orEmpty(), goodsId)
                .subscribe({}, {})
                .bindLifecycle(activity)
        }

        // 未封禁时才可以查看
        val coterie = CoterieStore.getCoterie(goodsInfo.identifier ?: return)
        // A null identifier, an unknown coterie or a coterie without a space each end the call
        // silently, with no toast.
        val space = coterie?.space ?: return
        // A blocked space stops the call here, after showing the try-after-unblocked message.
        if (space.blocked) {
            activity.showToast(contextString(R.string.try_after_unblocked))
            return
        }

        // Goods without a tbUrl open nothing at all.
        goodsInfo.tbUrl?.let {
            val initState = AlibcTradeSDK.initState
            // If the SDK is already initialized, Taobao opens at once. Otherwise it is initialized
            // asynchronously with the application instance.
            if (initState.isInitialized) {
                openTaobao(goodsInfo, activity)
            } else {
                AlibcTradeSDK.asyncInit(MyApp.instance, object : AlibcTradeInitCallback {
                    override fun onSuccess() {
                        // The launch runs in the activity's lifecycleScope. If the activity is
                        // destroyed during the 500 ms wait, Taobao is not opened.
                        activity.lifecycleScope.launch {
                            delay(500)
                            openTaobao(goodsInfo, activity)
                        }
                    }

                    override fun onFailure(code: Int, msg: String) {
                        // If SDK initialization fails, the tbUrl (it) falls back to the in-app
                        // browser.
                        BrowserActivity.start(activity, it)
                    }
                })
            }
        }
    }

    /** A goods link opens in the in-app browser, with the goods title. */
    fun openLink(activity: AppCompatActivity, url: String, title: String?) = BrowserActivity.start(activity, url, title)

    fun navigateToCourseDetail(
        activity: AppBaseActivity,
        identifier: String,
        courseId: String
    ) {
        // Here null and false are passed positionally for start's trailing parameters, the same
        // values the lesson screens use.
        NavigationHostActivity.start(
            activity,
            NavGraph(
                R.navigation.nav_course_detail_graph,
                CourseDetailFragmentArgs(identifier, courseId).toBundle()
            ),
            null,
            false
        )
    }

    fun navigateToLessonDetail(
        activity: AppBaseActivity,
        identifier: String,
        courseId: String,
        lessonId: String
    ) {
        // Unlike the other entry points, this one starts NavigationHostWithSpinActivity.
        NavigationHostWithSpinActivity.start(
            activity,
            NavGraph(
                R.navigation.nav_lesson_detail,
                LessonDetailArgs(identifier, courseId, lessonId).toBundle()
            ),
            null,
            false
        )
    }

    fun navigateToLessonCommentDetail(
        activity: AppBaseActivity,
        identifier: String,
        commentId: String,
        lessonId: String,
        isLeader: Boolean
    ) {
        // LessonCommentDetailArgs takes its values in a different order from this method's
        // parameters: lessonId, then isLeader, then commentId. Because both ids are Strings,
        // swapping them here would compile without error.
        NavigationHostActivity.start(
            activity,
            NavGraph(
                R.navigation.nav_lesson_comment_detail,
                LessonCommentDetailArgs(identifier, lessonId, isLeader, commentId).toBundle()
            ),
            null,
            false
        )
    }

    fun navigateToBuyCourse(
        activity: AppBaseActivity,
        identifier: String,
        courseDetail: CourseDetailResponse
    ) {
        // The screen is started with the fixed request code 87, and the whole CourseDetailResponse
        // travels in the bundle.
        NavigationHostActivity.start(
            activity,
            NavGraph(
                navGraphId = R.navigation.nav_buy_course,
                startArgs = BuyCourseArgs(identifier, courseDetail).toBundle()
            ),
            87
        )
    }

    fun navigateToMyCourse(activity: AppBaseActivity, identifier: String) {
        // No request code is passed here, so the screen is started without one.
        NavigationHostActivity.start(
            activity, NavGraph(
                navGraphId = R.navigation.nav_my_course_graph,
                startArgs = CourseFragmentArgs(identifier).toBundle()
            )
        )
    }

    fun navigateToCourseComment(
        activity: AppBaseActivity,
        identifier: String,
        courseId: String
    ) {
        // The screen is started with request code 88 and bottomToTop set to false.
        NavigationHostActivity.start(
            activity,
            NavGraph(
                navGraphId = R.navigation.nav_course_comment,
                startArgs = CourseCommentFragmentArgs(identifier, courseId).toBundle()
            ),
            88,
            bottomToTop = false
        )
    }

    // The names the course screens call these by.
    fun openCourseDetail(activity: AppBaseActivity, identifier: String, courseId: String) =
        navigateToCourseDetail(activity, identifier, courseId)

    /**
     * openLessonList opens the course detail screen, just as openCourseDetail does, not a lesson
     * screen.
     */
    fun openLessonList(activity: AppBaseActivity, identifier: String, courseId: String) =
        navigateToCourseDetail(activity, identifier, courseId)

    fun openBuyCourse(activity: AppBaseActivity, identifier: String, courseDetail: CourseDetailResponse) =
        navigateToBuyCourse(activity, identifier, courseDetail)

    /**
     * openPurchase and openBuyCourse both lead to the same buy-course screen.
     */
    fun openPurchase(activity: AppBaseActivity, identifier: String, courseDetail: CourseDetailResponse) =
        navigateToBuyCourse(activity, identifier, courseDetail)

    /**
     * The arguments are forwarded in order, and navigateToLessonCommentDetail then rearranges them
     * for its Args.
     */
    fun openCommentReply(activity: AppBaseActivity, identifier: String, commentId: String, lessonId: String, isLeader: Boolean) =
        navigateToLessonCommentDetail(activity, identifier, commentId, lessonId, isLeader)

    /** The lessons of a course: its lesson screen, at the lesson last studied or else the first one. */
    fun openLessons(activity: AppBaseActivity, identifier: String, courseId: String) {
        // On failure, a ServerThrowable shows nothing, while any other error shows the
        // network-error toast. The subscription is bound to the activity.
        CourseRepository().getCourseDetailSimple(courseId)
            .subscribe({ course ->
                val lessonId = course.lastStudyed?.lessonId?.takeIf { it.isNotEmpty() }
                    ?: course.lessons.firstOrNull()?.lessonId ?: return@subscribe
                // lastStudyed.lessonId is used only when it is non-empty; otherwise the first
                // lesson's id is used. For example, an empty lastStudyed id with lessons [a, b]
                // opens a. If there are no lessons, nothing opens.
                navigateToLessonDetail(activity, identifier, courseId, lessonId)
            }, { if (it !is ServerThrowable) activity.showToast(contextString(R.string.network_error)) })
            .bindLifecycle(activity)
    }
}
