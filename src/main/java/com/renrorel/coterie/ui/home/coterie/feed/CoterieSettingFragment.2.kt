package com.renrorel.coterie.ui.home.coterie.feed

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.colorOf as getColorInt
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.Line
import com.renrorel.coterie.model.MeItem
import com.renrorel.coterie.model.MenuItem2
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.proxy.ShareApp
import com.renrorel.coterie.proxy.ShareData
import com.renrorel.coterie.proxy.ShareTo
import com.renrorel.coterie.proxy.ShareType
import com.renrorel.coterie.proxy.share.ShareManager
import com.renrorel.coterie.ui.home.coterie.setting.UserSelectActivity
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.card.MenuViewHolder
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.dialog.ListDialog
import com.renrorel.coterie.widget.ShareTopicDialog
import com.renrorel.coterie.widget.ShareTopicDialog.ShareAdapter.ShareClickListener
import com.renrorel.coterie.widget.ShareTopicDialog.ShareAdapter.ShareItem
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import java.lang.ref.WeakReference

class CoterieSettingFragment {

    /**
     * Predicate that is true only for MeItem instances. A null item gives false.
     */
    object MeItemFilter : (Any?) -> Boolean {
        override fun invoke(item: Any?): Boolean {
            return item is MeItem
        }
    }

    /**
     * Opens WeChat itself through OPEN_WECHAT rather than sharing a link. It needs no activity
     * reference.
     */
    object WechatShareAction : () -> Unit {
        override fun invoke() {
            share()
        }

        private fun share() {

            val manager = ShareManager()

            val data = ShareData(
                    shareTo = ShareTo.WECHAT.name,
                    shareType = ShareType.OPEN_WECHAT.name,
                    shareApp = ShareApp())

            manager.share(data)
        }

    }

    inner class ItemClickListener2 {

        inner class ShareChannelListener(private val dialog: ShareTopicDialog, private val context: Context) : ShareClickListener {

            @SuppressLint("SwitchIntDef")
            override fun onShareClick(data: ShareItem) {
                // The picker closes first, so every channel, including COPY_URL, leaves it
                // dismissed.
                dialog.dismiss()

                // Dispatch is on the ShareTo enum name string. A value matching no branch only
                // closes the dialog.
                when (data.shareTo) {
                    ShareTo.WECHAT.name -> {
                        val manager = ShareManager()

                        // This local shadows the clicked ShareItem parameter. From here on, data
                        // is the outgoing payload.
                        val data = ShareData(
                                shareTo = ShareTo.WECHAT.name,
                                shareType = ShareType.LINK.name,
                                shareApp = ShareApp())

                        manager.share(data)

                    }
                    ShareTo.WECHAT_MOMENT.name -> {
                        val manager = ShareManager()

                        val data = ShareData(
                                shareTo = ShareTo.WECHAT_MOMENT.name,
                                shareType = ShareType.LINK.name,
                                shareApp = ShareApp())

                        manager.share(data)
                    }
                    ShareTo.QQ.name -> {
                        // QQ, Weibo, More, Facebook and Twitter need the hosting activity, passed
                        // weakly. If the activity is gone, the click does nothing. The two WeChat
                        // branches use the no-argument manager instead.
                        activity?.let {
                            val weakReference: WeakReference<Activity> = WeakReference(it)
                            val manager = ShareManager(weakReference)

                            val data = ShareData(
                                    shareTo = ShareTo.QQ.name,
                                    shareType = ShareType.LINK.name,
                                    shareApp = ShareApp())

                            manager.share(data)
                        }
                    }
                    ShareTo.WEIBO.name -> {
                        activity?.let {
                            val weakReference: WeakReference<Activity> = WeakReference(it)
                            val manager = ShareManager(weakReference)

                            val data = ShareData(
                                    shareTo = ShareTo.WEIBO.name,
                                    shareType = ShareType.LINK.name,
                                    shareApp = ShareApp())

                            manager.share(data)
                        }
                    }
                    ShareTo.COPY_URL.name -> {
                        // Copies the shared URL to the clipboard and confirms it with a toast,
                        // without going through ShareManager.
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.text = AppEnvironment.AgreementUrls.shareUrl

                        ToastUtils.show(context, context.getString(R.string.copy_success))
                    }
                    ShareTo.MORE.name -> {
                        activity?.let {
                            val weakReference: WeakReference<Activity> = WeakReference(it)
                            val manager = ShareManager(weakReference)

                            val data = ShareData(
                                    shareTo = ShareTo.MORE.name,
                                    shareType = ShareType.LINK.name,
                                    shareApp = ShareApp())

                            manager.share(data)
                        }
                    }

                    ShareTo.FACEBOOK.name -> {
                        activity?.let {
                            val weakReference: WeakReference<Activity> = WeakReference(it)
                            val manager = ShareManager(weakReference)

                            val data = ShareData(
                                    shareTo = ShareTo.FACEBOOK.name,
                                    shareType = ShareType.LINK.name,
                                    shareApp = ShareApp())

                            manager.share(data)
                        }

                    }
                    ShareTo.TWITTER.name -> {
                        activity?.let {
                            val weakReference: WeakReference<Activity> = WeakReference(it)
                            val manager = ShareManager(weakReference)

                            val data = ShareData(
                                    shareTo = ShareTo.TWITTER.name,
                                    shareType = ShareType.LINK.name,
                                    shareApp = ShareApp())

                            manager.share(data)
                        }
                    }
                }

            }

        }

        inner class MenuItemClickListener : MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                // The settings dialog is dismissed before any branch runs, including Cancel and
                // titles that match nothing.
                getSettingDialogOf()?.dismissAllowingStateLoss()

                // The tag must hold a MenuItem2. Any other tag, or a missing one, makes this cast
                // throw.
                val item = view.tag as MenuItem2

                // Items are matched by their displayed, localized title. Titles that include the
                // space name must be formatted exactly as when the menu was built, or no branch
                // runs.
                when (item.title) {

                    getStringRes(R.string.transfer_space) -> {
                        // Starts user selection in admin mode for this space to pick who receives
                        // it. The third argument is null.
                        UserSelectActivity.launcher.start(this@CoterieSettingFragment.requireActivity(), identifierOf(), null, UserSelectActivity.launcher.adminType)
                    }

                    String.format(getStringRes(R.string.dissolve_space), this@CoterieSettingFragment.getSpaceNameOf()) -> {

                        this@CoterieSettingFragment.childFragmentManager.let { fragmentManager ->
                            AskDialog.newInstance().let {
                                it.title = String.format(getStringRes(R.string.dissolve_space), this@CoterieSettingFragment.getSpaceNameOf())
                                it.message = getStringRes(R.string.dissolve_space_info)
                                // Confirming dissolution runs RefreshCoterie with this listener.
                                // Cancelling the dialog does nothing.
                                it.setPositiveButton(onClick = RefreshCoterie(this@MenuItemClickListener))
                                it.show(fragmentManager, AskDialog::class.java.simpleName)
                            }
                        }
                    }

                    String.format(getStringRes(R.string.report_space), this@CoterieSettingFragment.getSpaceNameOf()) -> {
                        // Reporting is only offered when the identifier is non-null, and that
                        // identifier is handed to the report listener.
                        this@CoterieSettingFragment.identifierOf()?.let {

                            this@CoterieSettingFragment.childFragmentManager.let { fragmentManager ->
                                ListDialog.create().let { listDialog ->

                                    val adapter = listDialog.adapter
                                    // The listener gets the same adapter and dialog it is
                                    // registered on, so one handler serves every row, Cancel
                                    // included.
                                    val itemClickListener = ReportItemClickListener(adapter, this@CoterieSettingFragment.requireActivity() as AppCompatActivity, null, it, listDialog)

                                    adapter.register(RegisterItem(R.layout.layout_menu_feed, MenuViewHolder::class.java, itemClickListener))

                                    // Rows appear in the order they are loaded: six report
                                    // reasons, a 10dp divider, a line, then Cancel.
                                    adapter.loadData(MenuItem2(getStringRes(MyApp.instance, R.string.report_1)))
                                    adapter.loadData(MenuItem2(getStringRes(MyApp.instance, R.string.report_2)))
                                    adapter.loadData(MenuItem2(getStringRes(MyApp.instance, R.string.report_3)))
                                    adapter.loadData(MenuItem2(getStringRes(MyApp.instance, R.string.report_4)))
                                    adapter.loadData(MenuItem2(getStringRes(MyApp.instance, R.string.report_5)))
                                    adapter.loadData(MenuItem2(getStringRes(MyApp.instance, R.string.report_6)))


                                    adapter.loadData(Division(R.color.colorWindowBg.getColorRes(), dpToPx(MyApp.instance, 10f), false))
                                    adapter.loadData(Line(1, dpToPx(MyApp.instance, 3f)))

                                    // Cancel is drawn in its own colour to set it apart from the
                                    // report reasons.
                                    adapter.loadData(MenuItem2(getStringRes(MyApp.instance, R.string.cancel),
                                            getColorInt(MyApp.instance, R.color.color_758C94)))

                                    listDialog.show(fragmentManager, ListDialog::class.java.simpleName)
                                }
                            }
                        }
                    }

                    String.format(getStringRes(R.string.exit_space), this@CoterieSettingFragment.getSpaceNameOf()) -> {

                        // Both the current user and the space must be present, otherwise nothing
                        // is shown.
                        getCoterieDetailOf()?.me?.let { me ->
                            getCoterieDetailOf()?.space?.let { space ->
                                val count = space.users_count

                                if (me.role == UserRole.admin) {
                                    // An admin who is the only user gets no dialog. The return
                                    // leaves onItemClick entirely.
                                    if (count <= 1) {
                                        return
                                    }

                                    this@CoterieSettingFragment.childFragmentManager.let { fragmentManager ->
                                        AskDialog.newInstance().let {
                                            it.title = String.format(getStringRes(R.string.exit_space), this@CoterieSettingFragment.getSpaceNameOf())
                                            it.message = getStringRes(R.string.exit_space_admin_info)
                                            // With other users present, the admin only sees an
                                            // informational dialog with a single button and no
                                            // exit action.
                                            it.setSingleButton(true)
                                            it.show(fragmentManager, AskDialog::class.java.simpleName)
                                        }
                                    }
                                } else {
                                    // A non-admin exit requires a space name. Without one,
                                    // return@let skips the dialog.
                                    getCoterieDetailOf()?.space?.name ?: return@let
                                    // The exit action is bound to this identifier. A null
                                    // identifier shows no dialog.
                                    getCoterieDetailOf()?.space?.identifier?.let { id ->
                                        this@CoterieSettingFragment.childFragmentManager.let { fragmentManager ->
                                            AskDialog.newInstance().let {
                                                it.title = String.format(getStringRes(R.string.exit_space), this@CoterieSettingFragment.getSpaceNameOf())
                                                it.message = getStringRes(R.string.exit_space_ask)
                                                it.setPositiveButton(onClick = this@MenuItemClickListener.IdentifierAction(id))
                                                it.show(fragmentManager, AskDialog::class.java.simpleName)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    getStringRes(R.string.cancel) -> {
                        Unit // 取消关闭对话框
                    }
                }
            }
        }
    }
}
