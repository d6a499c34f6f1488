/*
 * Binds one SettingItemRight row of a settings list and turns a tap on it into the matching
 * screen, dialog or event. The row's title is the only key: the bind method shows title and
 * description text and stores the description as the row view's tag, then its click listener
 * checks whether the space is blocked before calling handleRowClick. handleRowClick compares the
 * title with localized string resources and opens an activity, navigates within the current
 * navigation graph, posts a bus event or shows a dialog. The injected identifier, activityId, tid
 * and fragment manager must be set before a row is tapped, because every branch reads them at
 * click time.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import androidx.navigation.findNavController
import com.renrorel.coterie.EventBus2
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.extension.NavAnimations
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.extension.colorOf as getColor
import com.renrorel.coterie.extension.stringOf as getStr
import com.renrorel.coterie.extension.stringOf as getString
import com.renrorel.coterie.im.presentation.event.NewNoticeType
import com.renrorel.coterie.model.SettingItemRight
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.network.viewmodel.PunchViewModel
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.browser.CoterieStatisticsActivity
import com.renrorel.coterie.ui.common.ProfileActivity
import com.renrorel.coterie.ui.editor.PunchNameActivity
import com.renrorel.coterie.ui.home.coterie.grades.MyGradesActivity
import com.renrorel.coterie.ui.home.coterie.punch.originate.AllowReplenishPunchActivity
import com.renrorel.coterie.ui.home.coterie.punch.originate.PunchAutoTopicActivity
import com.renrorel.coterie.ui.home.coterie.punch.originate.PunchChoiceActivity
import com.renrorel.coterie.ui.home.coterie.punch.originate.PunchNoteChoiceActivity
import com.renrorel.coterie.ui.home.coterie.setting.CostDurationActivity
import com.renrorel.coterie.ui.home.coterie.setting.CoterieDescActivity
import com.renrorel.coterie.ui.home.coterie.setting.CoterieJoinAuditActivity
import com.renrorel.coterie.ui.home.coterie.setting.CoterieMeNameActivity
import com.renrorel.coterie.ui.home.coterie.setting.CoterieNameActivity
import com.renrorel.coterie.ui.home.coterie.setting.MyCardActivity
import com.renrorel.coterie.ui.home.coterie.setting.NewCoterieDescActivity
import com.renrorel.coterie.ui.home.coterie.setting.OpenGoodsActivity
import com.renrorel.coterie.ui.im.event.GroupEventStub
import com.renrorel.coterie.ui.im.setting.ChatSettingViewModel
import com.renrorel.coterie.ui.me.MyInfoActivity
import com.renrorel.coterie.ui.me.MyTopicsActivity
import com.renrorel.coterie.ui.notify.NotifyFragmentArgs
import com.renrorel.coterie.ui.notify.NotifyPlaceholder
import com.renrorel.coterie.utils.AppConfig
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.dialog.GoPCManagerDialog
import com.renrorel.coterie.widget.dialog.PunchScoreDescDialog
import com.werb.library.inject.Inject
import com.werb.library.c_2
import org.greenrobot.eventbus.EventBus

class SettingItemHolder(containerView: View) : c_2<SettingItemRight>(containerView) {
    /**
     * Taken from the item view and used in handleRowClick, which casts it to Activity or
     * AppCompatActivity, so the holder must be created inside an activity context.
     */
    private val context: Context = containerView.context

    // Fields below are filled in by the adapter under the given keys
    @field:Inject("fm")
    private var fragmentManager: FragmentManager? = null

    /**
     * Passed with identifier to fetchRuleDetail; it is used only in the punch score rule branch.
     */
    @field:Inject("activityId")
    private var activityId = ""

    /**
     * Key for every CoterieStore lookup and the id passed to each launched screen, so an empty
     * value reaches all of them unchanged.
     */
    @field:Inject("identifier")
    private var identifier = ""

    /**
     * Fills the third slot of the statistics URL in the group data branch.
     */
    @field:Inject("tid")
    private val topicId = ""

    /**
     * Created on first use and scoped to the hosting activity, so it is shared with other users of
     * PunchViewModel in that activity and needs an AppCompatActivity context.
     */
    private val viewModelLazy by lazy {
        ViewModelProvider(context as AppCompatActivity).get(PunchViewModel::class.java)
    }

    fun getIdentifier(): String {
        return identifier
    }

    fun getFragmentManager(): FragmentManager? {
        return fragmentManager
    }

    /**
     * Resolves the description text in this order, each step overriding the one before: desc, then
     * hint if it is non-null, then descSpan if it is non-null. For example, desc "On" with hint
     * "Not set" and no span shows "Not set". The color is set the same way, with descColor
     * overriding the enabled or disabled color.
     */
    override fun a(data: SettingItemRight, payloads: List<Any>) {
        val right = a().findViewById<AppCompatImageView>(ViewIds.right)
        right.visibility = View.VISIBLE
        val titleText = a().findViewById<EmojiAppCompatTextView>(ViewIds.titleText)
        titleText.text = data.title
        val descText = a().findViewById<EmojiAppCompatTextView>(ViewIds.descText)
        descText.text = data.desc
        if (data.hint != null) {
            val descText = a().findViewById<EmojiAppCompatTextView>(ViewIds.descText)
            descText.text = data.hint
        }
        if (data.descSpan != null) {
            val descText = a().findViewById<EmojiAppCompatTextView>(ViewIds.descText)
            descText.text = data.descSpan
        }

        // A null backgroundColor leaves whatever background the view already has, which can
        // include a color set for an earlier row that used this view.
        val backgroundColor = data.backgroundColor
        if (backgroundColor != null) {
            a().setBackgroundColor(backgroundColor)
        }

        // The listener reads the blocked flag each time the row is tapped, not when it is bound,
        // so a space that becomes blocked later still shows the toast. A missing coterie or space
        // counts as not blocked.
        a().setOnClickListener {
            val coterie = CoterieStore.getCoterie(getIdentifier())
            if (coterie?.space?.blocked == true) {
                ToastUtils.show(
                    a().context,
                    a().context.getStr(R.string.try_after_unblocked)
                )
            } else {
                handleRowClick(data)
            }
        }

        // The tag keeps the raw desc, not the hint or span, and the punch branches of
        // handleRowClick read it back as the current value. A null desc reaches them as the string
        // "null" through Kotlin's nullable toString.
        a().tag = data.desc

        // For these two punch note titles desc must be non-null, since it is force-unwrapped. A
        // desc of 9 characters gives an 80dp cap, while one of 5 characters gives 200dp, the same
        // cap every other row gets.
        if (data.title == context.getStr(R.string.punch_note_must) ||
            data.title == context.getStr(R.string.punch_note_send_to_topic)
        ) {
            if (data.desc!!.count() > 5) {
                val descText = a().findViewById<EmojiAppCompatTextView>(ViewIds.descText)
                descText.maxWidth = context.dp2px(80f)
            } else {
                val descText = a().findViewById<EmojiAppCompatTextView>(ViewIds.descText)
                descText.maxWidth = context.dp2px(200f)
            }
        } else {
            val descText = a().findViewById<EmojiAppCompatTextView>(ViewIds.descText)
            descText.maxWidth = context.dp2px(200f)
        }

        // A disabled row also has its arrow hidden. Because the view is disabled, Android does not
        // deliver taps to the listener set above.
        if (data.isEnable) {
            val descText = a().findViewById<EmojiAppCompatTextView>(ViewIds.descText)
            descText.setTextColor(getColor(context, R.color.colorAssistText))
            a().isEnabled = true
            val right = a().findViewById<AppCompatImageView>(ViewIds.right)
            right.visibility = View.VISIBLE
        } else {
            a().isEnabled = false
            val descText = a().findViewById<EmojiAppCompatTextView>(ViewIds.descText)
            descText.setTextColor(getColor(context, R.color.colorAssistText))
            val right = a().findViewById<AppCompatImageView>(ViewIds.right)
            right.visibility = View.GONE
        }
        if (data.descColor != null) {
            val descText = a().findViewById<EmojiAppCompatTextView>(ViewIds.descText)
            descText.setTextColor(data.descColor!!)
        }
    }

    /**
     * The first branch whose string equals the title runs, so if two resources hold the same text
     * only the earlier branch can be reached. A title that matches no branch makes the tap do
     * nothing.
     */
    private fun handleRowClick(right: SettingItemRight) {
        when (right.title) {
            getString(R.string.group_chat_member) -> {
                // The three chat branches here navigate with a "from" argument that tells the
                // shared destinations which flow opened them.
                val controller = Navigation.findNavController(itemView)
                val bundle = Bundle()
                bundle.putString("from", "display_user")
                controller.navigate(R.id.toTransferChat, bundle, NavAnimations.slide())
            }
            getString(R.string.group_chat_my_nickname) -> CoterieMeNameActivity.start(
                a().context as AppCompatActivity,
                identifier,
                "from_chat_info",
                right.desc
            )
            // Opens nothing itself and only posts the event, so whatever handles GroupEventStub
            // decides what happens next.
            getString(R.string.group_chat_member_limit) -> {
                EventBus.getDefault().post(GroupEventStub())
            }
            getString(R.string.transfer_chat) -> {
                val controller = Navigation.findNavController(itemView)
                val bundle = Bundle()
                bundle.putString("from", "transfer_chat")
                controller.navigate(R.id.toChoiceUser, bundle, NavAnimations.slide())
            }
            getString(R.string.group_chat_manager) -> {
                val controller = Navigation.findNavController(itemView)
                val bundle = Bundle()
                bundle.putString("from", "manager_chat")
                controller.navigate(R.id.toManagerChat, bundle, NavAnimations.slide())
            }
            // Arguments fill the format string from AppEnvironment in this order: space id, login
            // token (empty when no token is stored), topic id and the constant "1".
            getString(R.string.group_chat_manager_data) -> {
                CoterieStatisticsActivity.start(
                    context as Activity,
                    String.format(
                        AppEnvironment.getFormatUrl(),
                        identifier,
                        AccountStore.token?.token ?: "",
                        topicId,
                        "1"
                    ),
                    identifier
                )
            }
            getString(R.string.group_chat_name) -> CoterieNameActivity.start(
                context as Activity,
                identifier,
                "group_chat",
                right.desc ?: ""
            )
            getString(R.string.group_chat_desc) -> CoterieDescActivity.start(
                context as Activity,
                identifier,
                AppConfig.groupDesc,
                value = right.desc
            )
            getString(R.string.group_chat_join_rule) -> {
                val controller = itemView.findNavController()
                val bundle = Bundle()
                bundle.putString("from", "join_condition")
                controller.navigate(R.id.toJoinCondition, bundle, NavAnimations.slide())
            }
            // The flag is set on the activity-scoped ChatSettingViewModel before navigating, so
            // the settings destination, which gets the same instance from the activity, already
            // sees showMembers as true when it opens.
            getString(R.string.group_chat_join_rule1) -> {
                val controller = Navigation.findNavController(a())
                val bundle = Bundle()
                val shareViewModel =
                    ViewModelProviders.of(
                        context as AppCompatActivity,
                        ChatSettingViewModel.Factory()
                    )
                        .get(ChatSettingViewModel::class.java)
                shareViewModel.showMembers = true
                bundle.putString("from", "condition_setting")
                controller.navigate(R.id.toImSetting, bundle, NavAnimations.slide())
            }
            // Only a stored coterie with isOpenMall opens the goods screen. A missing coterie
            // falls through to the dialog, and that dialog is shown only when the context is an
            // AppCompatActivity.
            getString(R.string.open_goods_item) -> {
                val coterie = CoterieStore.getCoterie(identifier)
                if (coterie != null && coterie.isOpenMall) {
                    OpenGoodsActivity.start(context as Activity, identifier)
                } else {
                    (context as? AppCompatActivity)?.supportFragmentManager?.let {
                        val d = GoPCManagerDialog.newInstance()
                        d.setTitle(getString(R.string.dialog_open_mall_title))
                        d.show(it, "dialog")
                    }
                }
            }
            context.getString(R.string.me_post) -> {
                ProfileActivity.start(context as Activity, identifier)
            }
            context.getString(R.string.me_like_and_favorite) -> {
                MyTopicsActivity.start(context as Activity, identifier, true)
            }
            // This check, repeated in the card, grades, space name and space description branches,
            // blocks the screen only when the member is known to be expired. A null coterie or
            // member counts as not expired and opens the screen. The return leaves handleRowClick
            // at once.
            context.getString(R.string.account_msg) -> {
                val coterie = CoterieStore.getCoterie(identifier)
                if (coterie?.me?.expired == true) {
                    ToastUtils.show(
                        MyApp.instance,
                        MyApp.instance.getStr(R.string.not_pay_watch_limit)
                    )
                    return
                } else {
                    MyInfoActivity.start(context as Activity)
                }
            }
            context.getString(R.string.space_me_card) -> {
                val coterie = CoterieStore.getCoterie(identifier)
                if (coterie?.me?.expired == true) {
                    ToastUtils.show(
                        MyApp.instance,
                        MyApp.instance.getStr(R.string.not_pay_watch_limit)
                    )
                    return
                } else {
                    MyCardActivity.start(context as Activity, identifier)
                }
            }
            context.getString(R.string.my_grades) -> {
                val coterie = CoterieStore.getCoterie(identifier)
                if (coterie?.me?.expired == true) {
                    ToastUtils.show(
                        MyApp.instance,
                        MyApp.instance.getStr(R.string.not_pay_watch_limit)
                    )
                    return
                } else {
                    // Both events are posted before MyGradesActivity starts, so their listeners
                    // run ahead of the new screen.
                    EventBus2.post("hasReadRule", true)
                    EventBus.getDefault().post(NotifyPlaceholder())
                    MyGradesActivity.start(context as Activity, identifier, true)
                }
            }
            context.getString(R.string.interactive_notice) -> {
                val bundle = Bundle()
                bundle.putString("type", NewNoticeType.interact.name)
                bundle.putString("title", "")
                // The bundle goes through NotifyFragmentArgs so the destination gets its arguments
                // in the generated form, with the interact notice type and an empty title.
                val args = NotifyFragmentArgs.fromBundle(bundle).toBundle()
                a().findNavController().navigate(R.id.NotifyFragment, args)
            }
            // Only an admin gets the audit screen. For any other role, or when the coterie is not
            // stored, the tap does nothing.
            context.getString(R.string.setting_join_way) -> {
                val coterie = CoterieStore.getCoterie(identifier)
                if (coterie?.me?.role == UserRole.admin) {
                    CoterieJoinAuditActivity.start(
                        context as Activity, identifier, true
                    )
                }
            }
            context.getString(R.string.pay_mode_title) -> {
                CostDurationActivity.start(context as Activity, identifier)
            }
            // These punch branches pass the tag written during binding as the current value. The
            // mode string ("date", "time" or "join") picks what PunchChoiceActivity edits, and the
            // two rank titles share the "join" mode.
            context.getStr(R.string.activity_duration) -> {
                PunchChoiceActivity.start(
                    context as Activity, identifier, "date", a().tag.toString()
                )
            }
            context.getStr(R.string.punch_time) -> {
                PunchChoiceActivity.start(
                    context as Activity, identifier, "time", a().tag.toString()
                )
            }
            context.getStr(R.string.allow_replenish_punch) -> {
                AllowReplenishPunchActivity.start(
                    context as Activity, identifier, a().tag.toString()
                )
            }
            context.getStr(R.string.punch_note_must) -> {
                PunchNoteChoiceActivity.start(
                    context as Activity, identifier, a().tag.toString()
                )
            }
            context.getStr(R.string.punch_note_send_to_topic) -> {
                PunchAutoTopicActivity.start(
                    context as Activity, identifier, a().tag.toString()
                )
            }
            context.getStr(R.string.admin_rank), context.getStr(R.string.admin_rank2) -> {
                PunchChoiceActivity.start(
                    context as Activity, identifier, "join", a().tag.toString()
                )
            }
            context.getStr(R.string.active_title) -> {
                PunchNameActivity.start(
                    context as Activity, identifier, a().tag.toString()
                )
            }
            context.getStr(R.string.space_name) -> {
                val coterie = CoterieStore.getCoterie(identifier)
                if (coterie?.me?.expired == true) {
                    ToastUtils.show(
                        MyApp.instance,
                        MyApp.instance.getStr(R.string.not_pay_watch_limit)
                    )
                    return
                } else {
                    CoterieNameActivity.start(
                        context as Activity, identifier
                    )
                }
            }
            context.getStr(R.string.space_desc) -> {
                val coterie = CoterieStore.getCoterie(identifier)
                if (coterie?.me?.expired == true) {
                    ToastUtils.show(
                        MyApp.instance,
                        MyApp.instance.getStr(R.string.not_pay_watch_limit)
                    )
                    return
                } else {
                    // The space object is looked up again here and may be null, so
                    // NewCoterieDescActivity has to accept a null space.
                    NewCoterieDescActivity.start(
                        context as Activity,
                        CoterieStore.getCoterie(identifier)?.space
                    )
                }
            }
            getString(R.string.punch_score_rule) -> {
                // The dialog is built inside the fetch callback, so it appears only after the rule
                // detail arrives. It gets the current identifier and the fetched detail, and the
                // holder's fragment manager is read at that moment, not when the row was tapped.
                viewModelLazy.fetchRuleDetail(identifier, activityId) { detail ->
                    PunchScoreDescDialog().also {
                        it.identifier = getIdentifier()
                        it.ruleDetail = detail
                        it.visible = false
                    }.also {
                        it.show(getFragmentManager() ?: return@fetchRuleDetail, "dialog")
                    }
                }
            }
        }
    }
}
