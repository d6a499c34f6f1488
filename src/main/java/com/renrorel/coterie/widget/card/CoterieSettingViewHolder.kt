/*
 * Binds one row of a coterie settings list and sends taps on it to the matching settings screen.
 * Binding sets the title, shows or collapses the row from the item's hide flag, and takes a theme
 * colour from the cached coterie found by the injected identifier. The label rows get that colour
 * as their text colour and no click listener. Every other row gets a listener that calls
 * dispatchItem, which matches the title text against string resources and then opens a screen,
 * shows a toast or posts an event. Most branches first check whether the cached space is blocked,
 * and every lookup depends on identifier having been injected before binding.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.CourseNavigator
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.colorOf as getColor
import com.renrorel.coterie.extension.stringOf as getString
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.model.KindMode
import com.renrorel.coterie.model.SettingItemNormal
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.browser.CoterieStatisticsActivity
import com.renrorel.coterie.ui.home.coterie.setting.CoterieCoAdminActivity
import com.renrorel.coterie.ui.home.coterie.setting.CoterieInfoSettingActivity
import com.renrorel.coterie.ui.home.coterie.setting.JoinTypeActivity
import com.renrorel.coterie.ui.home.coterie.setting.JoinWayActivity
import com.renrorel.coterie.ui.home.coterie.setting.LabelSetActivity
import com.renrorel.coterie.ui.home.coterie.setting.SettingJoinPreviewActivity
import com.renrorel.coterie.ui.home.coterie.setting.SettingPermissionActivity
import com.renrorel.coterie.ui.im.event.EventConstants
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.ToastUtils
import com.werb.library.inject.Inject
import com.werb.library.c_2

class CoterieSettingViewHolder(containerView: View) : c_2<SettingItemNormal>(containerView) {
    private val context: Context = containerView.context

    /**
     * Injected under the key "partition_id" and passed unchanged to LabelSetActivity and
     * SettingPermissionActivity; it may still be null at that point.
     */
    @Inject("partition_id")
    private var partitionId: String? = null

    /**
     * Stays an empty string until injection; every CoterieStore lookup and every screen started
     * here uses it as the space key.
     */
    @Inject("identifier")
    private var identifier: String = ""

    /**
     * Rebinds a possibly reused view, so each visual property that an earlier item could have set
     * must be set again here.
     */
    override fun a(data: SettingItemNormal, payloads: List<Any>) {

        a().findViewById<AppCompatTextView>(ViewIds.titleText).run { setText(data.title) }


        // A null hide flag leaves visibility and height untouched, so a recycled row keeps
        // whatever state the previous item gave it.
        data.hide?.let {
            if (it) {
                a().visibility = View.GONE
                // Zero height together with GONE makes the row take no space; showing it restores
                // a 50dp height converted to pixels.
                a().layoutParams.height = 0
            } else {
                a().visibility = View.VISIBLE
                a().layoutParams.height = context.dp(50f)
            }
        }


        val coterieDetail = CoterieStore.getCoterie(identifier)
        // Falls back to colorAccent when the coterie is not cached or has no theme colour.
        val theme = coterieDetail?.space?.theme_color?.color() ?: getColor(R.color.colorAccent)

        // Clearing the listener first matters for reuse: without it, a label row bound onto a view
        // that last held a normal row would still dispatch clicks.
        a().setOnClickListener(null)
        // Rows are matched by their displayed title, so a title must equal the localized resource
        // text exactly; any other title falls to the else branch.
        when (data.title) {

            getString(context, R.string.add_top_label),
            getString(context, R.string.look_more_label),
            getString(context, R.string.add_new_label) -> {
                a().findViewById<AppCompatTextView>(ViewIds.titleText).run { setTextColor(theme) }
                b(a())
            }
            // This admin label is only coloured; unlike the three labels above it, it does not go
            // through b and gets no listener.
            getString(context, R.string.add_top_label_admin) -> {
                a().findViewById<AppCompatTextView>(ViewIds.titleText).run { setTextColor(theme) }
            }
            else -> {
                a().setOnClickListener {
                    dispatchItem(data)
                }
            }
        }
    }

    /**
     * The store is read again at click time, so blocked, role and expired reflect the state at the
     * tap, not at binding. A title that matches no branch does nothing.
     */
    private fun dispatchItem(normal: SettingItemNormal) {
        when (normal.title) {
            context.getString(R.string.space_setting) -> {
                //空间设置
                val coterieDetail = CoterieStore.getCoterie(identifier)
                if (coterieDetail?.space?.blocked == true) {
                    CoterieInfoSettingActivity.start(context as Activity, identifier)
                } else {
                    CoterieInfoSettingActivity.start(context as Activity, identifier)
                }
            }
            context.getString(R.string.space_count) -> {
                //数据统计
                val coterieDetail = CoterieStore.getCoterie(identifier)
                // A blocked space still opens statistics when the current user's role is admin;
                // any other role, or a missing coterie entry, gets the toast instead.
                if (coterieDetail?.space?.blocked == true && CoterieStore.getCoterie(identifier)?.me?.role != UserRole.admin) {
                    ToastUtils.show(context, getString(context, R.string.try_after_unblocked))
                } else {
                    // the statistics page url carries the space identifier and the login token
                    val token = AccountStore.token?.token ?: ""
                    CoterieStatisticsActivity.start(
                            context as Activity,
                            String.format(AppEnvironment.AgreementUrls.statisticsUrl(), identifier, token),
                            identifier
                    )
                }
            }
            context.getString(R.string.top_label) -> {
                //置顶标签管理
                val coterieDetail = CoterieStore.getCoterie(identifier)
                if (coterieDetail?.space?.blocked == true) {
                    ToastUtils.show(context, getString(context, R.string.try_after_unblocked))
                } else {
                    // The blocked check comes first. Only an unblocked space reaches the expired
                    // check, and that toast uses MyApp.instance rather than context.
                    val coterie = CoterieStore.getCoterie(identifier)
                    if (coterie?.me?.expired == true) {
                        ToastUtils.show(MyApp.instance, getString(MyApp.instance, R.string.not_pay_watch_limit))
                    } else {
                        LabelSetActivity.start(context as Activity, identifier, partitionId)
                    }
                }
            }
            context.getString(R.string.setting_co_owner) -> {
                //圈子联合创建者
                val coterieDetail = CoterieStore.getCoterie(identifier)
                if (coterieDetail?.space?.blocked == true) {
                    ToastUtils.show(context, getString(context, R.string.try_after_unblocked))
                } else {
                    CoterieCoAdminActivity.start(context as Activity, identifier)
                }
            }
            context.getString(R.string.setting_member_permission) -> {
                //设置讨论权限
                val coterieDetail = CoterieStore.getCoterie(identifier)
                if (coterieDetail?.space?.blocked == true) {
                    ToastUtils.show(context, getString(context, R.string.try_after_unblocked))
                } else {
                    // Opens the same screen as the co-admin branch below, differing only in the
                    // literal "member" passed as the third argument.
                    SettingPermissionActivity.start(context as Activity, identifier, "member", partitionId)
                }
            }
            context.getString(R.string.setting_co_admin_permission) -> {
                //设置成员权限
                val coterieDetail = CoterieStore.getCoterie(identifier)
                if (coterieDetail?.space?.blocked == true) {
                    ToastUtils.show(context, getString(context, R.string.try_after_unblocked))
                } else {
                    SettingPermissionActivity.start(context as Activity, identifier, "co_admin", partitionId)
                }
            }
            // Both titles open the same preview screen, with no blocked check.
            context.getString(R.string.watch_space_not_login),
            context.getString(R.string.watch_space_preview) -> {
                SettingJoinPreviewActivity.start(context as Activity, identifier)
            }
            getString(R.string.choice_from_group_chat) -> {
                // This row opens nothing itself; it posts a new EventConstants instance on the
                // default EventBus.
                org.greenrobot.eventbus.EventBus.getDefault().post(EventConstants())
            }
            context.getString(R.string.me_course) -> {
                //我的课程
                CourseNavigator.navigateToMyCourse(context as AppBaseActivity, identifier)
            }
            context.getString(R.string.setting_join_way) -> {
                val space = CoterieStore.getCoterie(identifier)?.space
                // The kind is compared with the enum's name. For example, kind "pay" opens
                // JoinWayActivity, while any other kind or a missing space opens JoinTypeActivity.
                if (space?.kind == KindMode.pay.name) {
                    // 付费圈
                    JoinWayActivity.start(context as Activity, identifier)
                } else {
                    JoinTypeActivity.start(context as Activity, identifier)
                }
            }
        }
    }
}
