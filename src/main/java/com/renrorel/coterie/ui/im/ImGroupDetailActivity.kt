/*
 * Shows a group chat's details: its avatar and name, a five-column grid of up to fifteen members,
 * and switches for muting, pinning and clearing history. It reads a ViewConversation and an
 * optional Coterie from the launching intent, and almost all wiring happens only when the
 * conversation extra is present. Mute state comes back asynchronously through the
 * TeamNotifyListener callback, while pinning is kept locally in IMPreferencesStore. Member taps
 * and the header row go through view models before opening a profile or the coterie home. A
 * statistics entry is shown only to admins and co-admins.
 */
package com.renrorel.coterie.ui.im

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager

import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.tintSwitch as applyThemeColor
import com.renrorel.coterie.extension.drawableOf as getDrawableCompat
import com.renrorel.coterie.extension.stringOf as getStringCompat
import com.renrorel.coterie.extension.setVisible as visible
import com.renrorel.coterie.extension.visible
import com.renrorel.coterie.im.presentation.business.TeamNotifyListener
import com.renrorel.coterie.im.presentation.business.TeamSessionManager
import com.renrorel.coterie.im.presentation.model.ViewConversation
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.network.viewmodel.CoterieOperationViewModel
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.store.IMPreferencesStore
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.browser.CoterieStatisticsActivity
import com.renrorel.coterie.ui.common.ProfileActivity
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.CoterieFeedViewModel as CoterieViewModel
import com.renrorel.coterie.ui.home.coterie.setting.CoterieUserListActivity
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.utils.LogUtils.log as log
import com.renrorel.coterie.utils.showRoleBadge as showRoleIcon
import com.renrorel.coterie.widget.BlackRecyclerView
import com.werb.library.MoreAdapter
import com.werb.library.c_2
import com.renrorel.coterie.widget.glide.GlideLoader

import kotlinx.android.synthetic.main.activity_im_chat_group_detail.*
import kotlinx.android.synthetic.main.layout_im_group_user_info.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ImGroupDetailActivity : AppBaseActivity(), TeamNotifyListener {
    private val groupAdapter = MoreAdapter()
    /**
     * Each view model is scoped to this activity and created lazily on first use, which here
     * happens inside onCreate.
     */
    private val imChatViewModel by lazy { ViewModelProvider(this).get(ImChatViewModel::class.java) }
    private val coteOperationViewModel by lazy {
        ViewModelProvider(this).get(CoterieOperationViewModel::class.java)
    }
    /**
     * Null when the extra is missing or is not a ViewConversation, and then onCreate skips all
     * conversation-dependent setup.
     */
    private val viewConversation by lazy {
        intent.getSerializableExtra(IntentKeys.conversationKey) as? ViewConversation
    }
    private var conversationLoaded = false
    /**
     * Optional; wherever an identifier is needed, a missing coterie falls back to the
     * conversation's identifier.
     */
    private var coterie: Coterie? = null
    private val coterieViewModel by lazy {
        ViewModelProvider(this).get(CoterieViewModel::class.java)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Stays null when the launcher passed no coterie, which start permits.
        coterie = intent.getSerializableExtra(IntentKeys.coterieKey) as Coterie?

        setContentView(R.layout.activity_im_chat_group_detail)

        midTitle.text = resources.getString(R.string.chat_detail)

        toolbar.navigationIcon = getDrawableCompat(R.drawable.svg_back_dark)

        toolbar.setNavigationOnClickListener {
            finish()
        }
        viewConversation?.let { conversation ->
            imChatViewModel.currentConversation.value = conversation
            conversationLoaded = true
            ///设置群头像
            if (conversation.avatar.isNotEmpty()) {
                GlideLoader.with(group_icon).load(conversation.avatar)
                        .transform(com.werb.a.c(2.0f, conversation.avatarRound, 2.0f, 0)).into(group_icon)
            }
            group_name.text = conversation.cName

            ///设置群的属性
            TeamSessionManager.instance.fetchTeam(conversation.id, this)


            dis_notice.setOnClickListener {
                // The loading indicator stays up until onTeamNotify hides it, and the switch's
                // already-toggled state is sent as the requested mute value.
                showLoading(true)
                if (dis_notice.isChecked) {
                    TeamSessionManager.instance.setTeamMute(conversation.id, true, this)
                } else {
                    TeamSessionManager.instance.setTeamMute(conversation.id, false, this)
                }
            }

            im_group_info_detail_container.setOnClickListener {
                openSpace(conversation.identifier)
            }

            // Five columns with at most fifteen members shown gives no more than three rows.
            val gridLayoutManager = GridLayoutManager(this, 5)
            recycler_view.layoutManager = gridLayoutManager
            recycler_view.adapter = groupAdapter
            groupAdapter.a(com.werb.library.link.RegisterItem(R.layout.layout_im_group_user_info, GroupMemberViewHolder::class.java))
            // The grid background, a tap on blank list space and the see-more row all open the
            // full member list with the same identifier and team id.
            recycler_view_bg.setOnClickListener {
                CoterieUserListActivity.start(this, coterie?.identifier
                        ?: conversation.identifier, tid = conversation.id)
            }

            recycler_view.setBlankListener(object : BlackRecyclerView.OnBlankListener {
                override fun onBlank() {
                    CoterieUserListActivity.start(this@ImGroupDetailActivity, coterie?.identifier
                            ?: conversation.identifier, tid = conversation.id)
                }
            })

            getGroupUserList(coterie?.identifier ?: conversation.identifier)

            see_more_container.setOnClickListener {
                CoterieUserListActivity.start(this@ImGroupDetailActivity, coterie?.identifier
                        ?: conversation.identifier, tid = conversation.id)
            }

            // Assigned before the listener is attached, so restoring the saved state does not
            // write back to the store; any pin time above zero counts as pinned.
            top_pin.isChecked = IMPreferencesStore.getPinTime(conversation.id) > 0

            top_pin.setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked) {
                    IMPreferencesStore.setPinTime(conversation.id, System.currentTimeMillis())
                } else {
                    IMPreferencesStore.removePinTime(conversation.id)
                }
            }

            // 设置主题色
            coterie?.theme_color?.color()?.let { color ->
                clear_chat_history.setTextColor(color)
                // Applied only when a coterie with a theme color was passed; otherwise the default
                // tint remains.
                dis_notice.applyThemeColor(color, false)
                top_pin.applyThemeColor(color, false)
            }
            ///设置群的回调
            clear_chat_history.setOnClickListener {
                ///清空聊天记录
                TeamSessionManager.instance.clearConversation(conversation.id)
            }

            // After history is cleared, shows a toast, waits one second on the main dispatcher,
            // then closes through the overridden finish.
            imChatViewModel.clearHistoryDone.observe(this, Observer {
                ToastUtils.show(getStringCompat(R.string.clear_chat_success))
                GlobalScope.launch(Dispatchers.Main) {
                    delay(1000)
                    finish()
                }
            })

        }

        // Looks up the cached coterie; an unknown identifier yields a null role, which hides the
        // statistics entry.
        val role = CoterieStore.getCoterie(coterie?.identifier ?: "")?.me?.role
        statistics.visible(role == UserRole.admin || role == UserRole.co_admin)
        statistics.setOnClickListener {
            // Fills the URL template with the coterie identifier, the account token, the
            // conversation id and "1", using an empty string for any that is absent.
            CoterieStatisticsActivity.Launcher.start(this,
                    String.format(AppEnvironment.statisticsUrl(), coterie?.identifier
                            ?: "", AccountStore.token?.token ?: "", viewConversation?.id
                            ?: "", "1"), coterie?.identifier ?: "")
        }
    }

    /**
     * Serves replies to both fetchTeam and setTeamMute, so it also ends the loading shown by the
     * mute switch.
     */
    override fun onTeamNotify(result: Boolean, extString: String) {
        showLoading(false)
        // 群设置返回
        // 无论成功还是失败都重新set状态;
        dis_notice.isChecked = result
    }

    /**
     * Does nothing for a null identifier. On success it rebuilds the grid from scratch; on error
     * it only shows a toast.
     */
    private fun getGroupUserList(coterieIdentifier: String?) {

        coterieIdentifier?.let {
            log("群聊成员 viewConversation?.id = ${viewConversation?.id}")
            coterieViewModel.getGroupMembers(it, recipientOnly = viewConversation?.id, succeed = {
                see_more_container.visibility = View.GONE
                groupAdapter.a().clear()
                if (it.members.isNotEmpty()) {
                    val admins = java.util.ArrayList<UserInfo>()
                    // Holds the count of admins and co-admins seen, minus one, so coAdminCount + 1
                    // is the end of the privileged block. Example: [member A, co-admin B, admin C,
                    // co-admin D] builds [A], [B, A], [C, B, A], then [C, B, D, A]. Several admins
                    // end up in reverse arrival order.
                    var coAdminCount = -1

                    // 管理员排在最前，协管员紧随其后
                    for (member in it.members) {
                        if (member.role == UserRole.co_admin) {
                            admins.add(coAdminCount + 1, member)
                            coAdminCount++
                        } else if (member.role == UserRole.admin) {
                            admins.add(0, member)
                            coAdminCount++
                        } else {
                            admins.add(member)
                        }
                    }

                    // Above fifteen members, the see-more row appears and only the first fifteen
                    // sorted entries are shown, so admins and co-admins stay visible; 20 members
                    // show 15.
                    if (it.members.count() > 15) {
                        see_more_container.visibility = View.VISIBLE
                        groupAdapter.a().addAll(admins.subList(0, 15))
                    } else {
                        groupAdapter.a().addAll(admins)
                    }
                }
                groupAdapter.notifyDataSetChanged()

            }, error = {
                ToastUtils.show("获取群成员失败")
            })
        }
    }

    /**
     * Applies the slide-out animation on every close path, including the back button and the
     * delayed close after clearing history.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_current_to_right)
    }

    companion object {

        /**
         * Its enter animation pairs with the exit animation in finish; coterie may be null.
         */
        fun start(act: Activity, conversation: ViewConversation, coterie: Coterie?) {
            val intent = Intent(act, ImGroupDetailActivity::class.java)
            intent.putExtra(IntentKeys.coterieKey, coterie)
            intent.putExtra(IntentKeys.conversationKey, conversation)

            act.startActivity(intent)
            act.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_not_change)

        }


        /**
         * The click handler casts the item's context to this activity, so the holder must only be
         * used in lists hosted here.
         */
        class GroupMemberViewHolder(view: View) : c_2<UserInfo>(view) {
            override fun a(data: UserInfo, payloads: List<Any>) {


                itemView.setOnClickListener {
                    val activity = itemView.context as ImGroupDetailActivity
                    activity.spaceEnter(data)
                }

                // The avatar loads only when a URL exists, the name falls back to empty text, and
                // the role badge is drawn only when a role is set.
                data.avatar?.url?.let {
                    GlideLoader.with(a().context)
                            .load(it)
                            .transform(com.werb.a.e())
                            .into(image_view)
                }
                text_view.text = data.nickname ?: ""

                data.role?.let { userRole ->
                    showRoleIcon(userRole, role, 48, data.level, levelIcon)
                }
            }
        }
    }

    /**
     * Does nothing when no coterie identifier is available; the profile opens only from the
     * enterCoterie callback.
     */
    private fun spaceEnter(data: UserInfo, identifier: String? = coterie?.identifier) {

        identifier?.let { id ->
            coterieViewModel.enterCoterie(id) {
                ProfileActivity.start(this, id, data)

            }
        }

    }

    /**
     * Called from the header row with the conversation's identifier; the home screen opens with
     * whatever the callback delivers, flagged as coming from chat.
     */
    private fun openSpace(id: String) {
        // 进入该圈子
        coteOperationViewModel.openSpace(id) {
            NewHomeActivity.start(this, it, isFromChat = true)
        }
    }
}
