/*
 * Handles taps on the rows of a CoterieSettingFragment by reading the tapped row's MeItem from the
 * view tag and matching its name against localized string resources. Each match starts a screen,
 * navigates, opens a dialog or chooser, or calls one of the fragment's view models. The fragment
 * supplies the context, navigation and child fragment manager. The notification branch also writes
 * the fragment's unread state and replaces a row in its adapter, so it must run while the fragment
 * is attached.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.navigation.fragment.NavHostFragment
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as getString
import com.renrorel.coterie.im.presentation.event.NewNoticeType
import com.renrorel.coterie.model.MeItem
import com.renrorel.coterie.proxy.share.ShareManager
import com.renrorel.coterie.ui.home.coterie.setting.SettingDarkModeActivity
import com.renrorel.coterie.ui.me.AboutUsActivity
import com.renrorel.coterie.ui.me.MyWalletActivity
import com.renrorel.coterie.ui.me.PushSettingsActivity
import com.renrorel.coterie.ui.notify.NotifyFragmentArgs
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.ShareTopicDialog
import com.renrorel.coterie.widget.dialog.AskDialog

class ItemClickListener2(
    private val fragment: CoterieSettingFragment
) : com.werb.library.action.MoreClickListener() {
    override fun onItemClick(view: View, position: Int) {
        // Every clicked view must carry a MeItem as its tag, or the cast fails. Matching is by the
        // displayed name, so a name that equals none of the strings below does nothing.
        val name = (view.tag as MeItem).name
        when (name) {
            getString(R.string.me_wallet) -> {
                MyWalletActivity.start(fragment.activity)
            }

            getString(R.string.uvw_notification) -> {
                // The raw Bundle goes through NotifyFragmentArgs and back, so the destination gets
                // type set to the mine notice type and an empty title.
                val noticePageArg = NotifyFragmentArgs.fromBundle(
                    Bundle().apply {
                        putString("type", NewNoticeType.mine.name)
                        putString("title", "")
                    }
                ).toBundle()
                NavHostFragment.findNavController(fragment).navigate(R.id.NotifyFragment, noticePageArg)

                // Navigation has already happened; the row refresh below runs only when the unread
                // count is above zero. Example: a count of 3 is set to 0, marked hidden and the
                // code continues; a null or 0 count returns here.
                fragment.unreadCountOf?.takeIf { it > 0 }?.let {
                    fragment.unreadCountOf = 0
                    fragment.unreadHiddenOf = true
                } ?: return
                (fragment.adapterOf.a().asSequence()
                    .filter { it is MeItem }
                    .firstOrNull { (it as MeItem).name == getString(MyApp.instance, R.string.uvw_notification) } as? MeItem)
                    ?.let {
                        fragment.adapterOf.b(
                            fragment.adapterOf.a(it),
                            MeItem(
                                R.drawable.svg_my_notication,
                                fragment.getString(R.string.uvw_notification),
                                fragment.unreadCountOf,
                                false,
                                false,
                                true
                            )
                        )
                    }
            }

            getString(R.string.push_settings) -> {
                PushSettingsActivity.start(fragment.activity, fragment.identifierOf)
            }

            getString(R.string.dark_mode_settings) -> {
                SettingDarkModeActivity.start(
                    fragment.requireActivity(),
                    fragment.identifierOf
                )
            }

            getString(R.string.me_feed_back) -> {
                // Ten leading line breaks leave room above the device details for the user's
                // message. If the fragment has no context, the app version part reads null.
                val content = "\n" + "\n" + "\n" + "\n" + "\n" + "\n" + "\n" + "\n" + "\n" +
                        "\nOS:Android" +
                        "\nPhone Brand:" + android.os.Build.BRAND +
                        "\nSystem Version:" + android.os.Build.VERSION.RELEASE +
                        "\nDevice Model:" + android.os.Build.MODEL +
                        "\nApp Version:" + fragment.context?.let { LogUtils.getVersionName(it) }
                val data = Uri.parse("mailto:support@mail.example") // 系统定义的Schame，应用程序如果要进行发送Email的动作，必须要传递此Schame
                // 创建Intent的时候，必须要传递action属性
                val intent = Intent(Intent.ACTION_SENDTO, data)
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(MyApp.instance, R.string.comments_feedback))
                    .putExtra(Intent.EXTRA_TEXT, content)
                fragment.startActivity(
                    Intent.createChooser(
                        intent,
                        getString(MyApp.instance, R.string.place_select_email_app)
                    )
                )
                // The transition override comes right after startActivity so that it applies to
                // the chooser's entrance.
                fragment.requireActivity().overridePendingTransition(
                    R.anim.activity_anim_bottom_to_top,
                    R.anim.activity_anim_scale_1_09
                )
            }

            getString(R.string.me_praise) -> {
                // If no installed app handles the market URI, startActivity throws and the toast
                // is shown instead. verifyCode is then skipped because it comes after the launch.
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("market://details?id=" + fragment.requireContext().packageName)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    fragment.startActivity(intent)
                    fragment.systemViewModelOf.verifyCode("", 0, "circle_setting")

                } catch (e: Exception) {
                    ToastUtils.show(fragment.requireContext(), getString(R.string.praise_error))
                    e.printStackTrace()
                }
            }

            getString(R.string.me_recommend) -> {
                // Runs only while the fragment has a context. The dialog's share listener comes
                // from the fragment's own inner ItemClickListener2, not from this class.
                fragment.context?.let {
                    val shareManager = ShareManager()
                    val shareList = shareManager.getCopyUrlShareTargets()
                    ShareTopicDialog(it, shareList).apply {
                        this.setOnShareClickListener(fragment.ItemClickListener2().ShareChannelListener(this, it))
                        show()
                    }
                }
            }

            getString(R.string.me_attention) -> {
                fragment.context?.let { context ->
                    val myClipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // The text is copied before the dialog appears, so it stays on the clipboard
                    // whether or not the positive button, which runs WechatShareAction, is
                    // pressed.
                    myClipboard.setText(fragment.getString(R.string.coterie_team))
                    val fragmentManager = fragment.childFragmentManager
                    val dialog = AskDialog.newInstance().apply {
                        content = com.renrorel.coterie.extension.getString(R.string.me_attention_dialog)
                        positive(
                            com.renrorel.coterie.extension.getString(R.string.open_wx),
                            CoterieSettingFragment.WechatShareAction
                        )
                    }
                    dialog.show(
                        fragmentManager,
                        AskDialog::class.java.simpleName
                    )
                }
            }

            getString(R.string.me_new_check2) -> {
                // The flag is set before the request is made, so it is already true when
                // requestNewVersion(true) starts.
                fragment.pendingUpdateOf = true
                fragment.updateViewModelOf.requestNewVersion(true)
            }

            getString(R.string.about_us) -> AboutUsActivity.launch(fragment.requireActivity())
        }
    }
}
