package com.renrorel.coterie.ui.home.coterie.feed

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.GiveVipRequest
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.formatDate
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.Line
import com.renrorel.coterie.model.Menu
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.proxy.ShareCoterie
import com.renrorel.coterie.proxy.ShareData
import com.renrorel.coterie.proxy.ShareTo
import com.renrorel.coterie.proxy.ShareType
import com.renrorel.coterie.proxy.share.ShareManager
import com.renrorel.coterie.widget.card.MenuViewHolder
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.dialog.ListDialog
import com.renrorel.coterie.widget.dialog.ReportDialogHelper

class CoterieSettingFragment : Fragment() {

    /**
     * These sizes are converted on first read, not when the fragment is constructed.
     */
    private val minWidth by lazy { dp(28f) }

    private val maxWidth by lazy { dp(64f) }

    private val minTop by lazy { dp(10f) }

    private val maxTop by lazy { dp(51f) }

    private val minLeft by lazy { dp(36f) }

    /**
     * Builds the WeChat mini program share for a free VIP invite. The requested value becomes the
     * member duration and the cell becomes the give type.
     */
    private class GiveVipRequestCallback(
        private val coterie: Coterie
    ) : (GiveVipRequest) -> Unit {

        override fun invoke(request: GiveVipRequest) {
            handleGiveVipRequest(request)
        }

        private fun handleGiveVipRequest(request: GiveVipRequest) {
            val shareData = ShareData(
                ShareTo.WECHAT.name,
                ShareType.OPEN_WECHAT_MINIPROGRAM_FOR_FREE_VIP_INVITE.name,
                ShareCoterie(coterie).apply {
                    inviteVip = true
                    memberDuration = request.value
                    giveType = request.cell
                }
            )

            // A new ShareManager is created for each share.
            ShareManager().share(shareData)
        }
    }

    /**
     * Inner, so it can reach the fragment's childFragmentManager and helpers when showing dialogs.
     */
    private inner class MenuItemClickListener2 : com.werb.library.a.a_2() {

        override fun a(view: View, position: Int) {
            // 被举报空间的标识
            val reason: String?

            // 获取设置列表对话框
            getSettingDialogOf(this@CoterieSettingFragment)?.apply {
                // The settings dialog closes before any branch runs, so it is gone even when a
                // branch ends up showing nothing.
                dismissAllowingStateLoss()
            }

            val menuItem = view.tag as Menu

            // Menu items are matched by their displayed title, rebuilt here with the same space
            // name. Each branch string must be formatted exactly like the title in the menu, or
            // the click falls through silently.
            when (menuItem.title) {
                // 解散空间
                String.format(
                    getStringRes(R.string.dissolve_space), getSpaceNameOf(this@CoterieSettingFragment)
                ) -> {
                    AskDialog.newInstance().apply {
                        title = String.format(
                            getStringRes(R.string.dissolve_space),
                            getSpaceNameOf(this@CoterieSettingFragment)
                        )

                        message = getStringRes(R.string.dissolve_space_info)

                        // 解散
                        positive {
                            DissolveSpaceCallback(this@CoterieSettingFragment).invoke()
                        }
                    }.show(childFragmentManager, AskDialog::class.java.simpleName)
                }
                // 举报空间
                String.format(
                    getStringRes(R.string.report_space), getSpaceNameOf(this@CoterieSettingFragment)
                ) -> {
                    // The identifier comes from the fragment; the report dialog is built only when
                    // it is present.
                    reason = identifierOf(this@CoterieSettingFragment)

                    // With no identifier, the report list is never shown.
                    reason?.let { id ->
                        ListDialog.newInstance().apply dialog@{
                            adapter.apply {
                                // 举报类型
                                a(
                                    com.werb.library.d.e(
                                        R.layout.layout_menu_feed,
                                        MenuViewHolder::class.java,
                                        ReportTypeClickListener(
                                            this,
                                            this@CoterieSettingFragment.requireActivity() as AppCompatActivity,
                                            null,
                                            id,
                                            this@dialog
                                        )
                                    )
                                )

                                // Each of these six titles maps to a spaceType in
                                // ReportTypeClickListener, report_1 to 10 up to report_6 to 60. A
                                // new reason needs its own branch there.
                                b(Menu(getStringRes(MyApp.instance, R.string.report_1)))
                                b(Menu(getStringRes(MyApp.instance, R.string.report_2)))
                                b(Menu(getStringRes(MyApp.instance, R.string.report_3)))
                                b(Menu(getStringRes(MyApp.instance, R.string.report_4)))
                                b(Menu(getStringRes(MyApp.instance, R.string.report_5)))
                                b(Menu(getStringRes(MyApp.instance, R.string.report_6)))

                                // 空隙
                                b(
                                    Division(
                                        getColorRes(R.color.colorWindowBg), dp(MyApp.instance, 10f), false
                                    )
                                )

                                // 直线
                                b(Line(1, dp(MyApp.instance, 3f)))

                                // 取消
                                b(
                                    Menu(
                                        getStringRes(MyApp.instance, R.string.cancel),
                                        getColorRes(MyApp.instance, R.color.color_758C94)
                                    )
                                )
                            }
                        }.show(childFragmentManager, ListDialog::class.java.simpleName)
                    }
                }
                // 退出空间
                String.format(
                    getStringRes(R.string.exit_space), getSpaceNameOf(this@CoterieSettingFragment)
                ) -> {
                    // Nothing happens if the detail, the current user, the space or its identifier
                    // is null. Inside the innermost run, this is the space identifier string,
                    // which both checkMember and leaveSpaceOf receive.
                    getCoterieDetailOf(this@CoterieSettingFragment)?.apply {
                        me?.run user@{
                            getCoterieDetailOf(this@CoterieSettingFragment)?.apply {
                                space?.identifier?.run {
                                    // 超级管理员
                                    if (this@user.role == UserRole.admin) {
                                        AskDialog.newInstance().apply {
                                            title = String.format(
                                                getStringRes(R.string.exit_space),
                                                getSpaceNameOf(this@CoterieSettingFragment)
                                            )
                                            message = getStringRes(R.string.pay_exit_space_message)

                                            // Admins only get a notice with one button. No exit
                                            // action is offered.
                                            singleButton = true
                                        }.show(
                                            childFragmentManager,
                                            AskDialog::class.java.simpleName
                                        )

                                        // Returns from the whole click handler, since apply and
                                        // run are inline. Admins never reach the membership check
                                        // below.
                                        return
                                    }

                                    // 退出空间校验
                                    getUserViewModelOf(this@CoterieSettingFragment).checkMember(this, this@user.id) {
                                        // 免费会员
                                        if (it.isFreeMember) {
                                            // 退出提示
                                            AskDialog.newInstance().apply {
                                                title = String.format(
                                                    getStringRes(R.string.exit_space),
                                                    getSpaceNameOf(this@CoterieSettingFragment)
                                                )

                                                message = getStringRes(R.string.free_to_payment)

                                                // 退出空间
                                                positive(
                                                    getStringRes(R.string.exit_sure)
                                                ) {
                                                    // Leaves the space identified by the enclosing run
                                                    // receiver, the space identifier.
                                                    leaveSpaceOf(this@CoterieSettingFragment, this@run)
                                                }
                                            }.show(
                                                childFragmentManager, AskDialog::class.java.simpleName
                                            )
                                        } else if (it.isRefundable) {
                                            AskDialog.newInstance().apply {
                                                title = String.format(
                                                    getStringRes(R.string.exit_space),
                                                    getSpaceNameOf(this@CoterieSettingFragment)
                                                )

                                                // The message is filled in with the refund window in
                                                // hours from the membership check result.
                                                val first =
                                                    String.format(getStringRes(R.string.refund_hours_info), it?.refund_hours)

                                                message = first

                                                // 退出
                                                positive(
                                                    getStringRes(R.string.exit_sure),
                                                    RefundExitCallback(
                                                        this@MenuItemClickListener2,
                                                        it
                                                    )
                                                )
                                            }.show(
                                                childFragmentManager, AskDialog::class.java.simpleName
                                            )
                                        }
                                        // 不可退款
                                        else if (it.isNotRefundable) {
                                            // 退出
                                            AskDialog.newInstance().apply {
                                                title = String.format(
                                                    getStringRes(R.string.exit_space),
                                                    getSpaceNameOf(this@CoterieSettingFragment)
                                                )

                                                // The message shows the user's expire_ts as a
                                                // formatted date.
                                                val last = String.format(
                                                    getStringRes(R.string.refund_hours_not_info),
                                                    formatDate(this@user.expire_ts)
                                                )

                                                // 退款
                                                message = last

                                                // 退出空间
                                                positive(
                                                    getStringRes(R.string.exit_sure)
                                                ) {
                                                    leaveSpaceOf(this@CoterieSettingFragment, this@run)
                                                }
                                            }.show(
                                                childFragmentManager, AskDialog::class.java.simpleName
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles a tap on a report reason. It closes the list, then opens the report form for the
     * chosen type.
     */
    private class ReportTypeClickListener(
        private val adapter: com.werb.library.a_2,
        private val activity: AppCompatActivity,
        private val reportedUserId: String?,
        private val spaceIdentifier: String,
        private val dialog: ListDialog
    ) : com.werb.library.a.a_2() {

        override fun a(view: View, position: Int) {
            // The tapped row is read back from the adapter by position and matched on its title,
            // as in the settings menu.
            val item = adapter.a(position) as Menu
            // The list is dismissed before the report form opens, so the two dialogs are never
            // stacked.
            dialog.dismiss()
            when (item.title) {
                getStringRes(MyApp.instance, R.string.report_1) -> {
                    ReportDialogHelper.showReport(
                        activity,
                        spaceType = 10,
                        reportedUserId = reportedUserId,
                        spaceIdentifier = spaceIdentifier
                    )
                }
                getStringRes(MyApp.instance, R.string.report_2) -> {
                    ReportDialogHelper.showReport(
                        activity,
                        spaceType = 20,
                        reportedUserId = reportedUserId,
                        spaceIdentifier = spaceIdentifier
                    )
                }
                getStringRes(MyApp.instance, R.string.report_3) -> {
                    ReportDialogHelper.showReport(
                        activity,
                        spaceType = 30,
                        reportedUserId = reportedUserId,
                        spaceIdentifier = spaceIdentifier
                    )
                }
                getStringRes(MyApp.instance, R.string.report_4) -> {
                    ReportDialogHelper.showReport(
                        activity,
                        spaceType = 40,
                        reportedUserId = reportedUserId,
                        spaceIdentifier = spaceIdentifier
                    )
                }
                getStringRes(MyApp.instance, R.string.report_5) -> {
                    ReportDialogHelper.showReport(
                        activity,
                        spaceType = 50,
                        reportedUserId = reportedUserId,
                        spaceIdentifier = spaceIdentifier
                    )
                }
                getStringRes(MyApp.instance, R.string.report_6) -> {
                    ReportDialogHelper.showReport(
                        activity,
                        spaceType = 60,
                        reportedUserId = reportedUserId,
                        spaceIdentifier = spaceIdentifier
                    )
                }

                // Cancel needs nothing beyond the dismiss above.
                getStringRes(MyApp.instance, R.string.cancel) -> {
                    // 取消
                }
            }
        }
    }
}
