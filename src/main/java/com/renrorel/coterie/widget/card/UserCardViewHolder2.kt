/*
 * Binds one member's profile card from a UserInfo and runs the member actions offered on it. The
 * bind method fills the avatar, ID, name, join date and ban status. When the coterie is found in
 * CoterieStore and has a theme color, it also tints the message and more buttons, sets the role
 * badge and decides which buttons appear. The bound member is kept in user and its partition id in
 * partitionId. The later actions (chat, menu building, punch calendar, apply detail, co-admin
 * changes, ban, unban, remove) all read those fields, so they act on whichever member was bound
 * last. Successful server actions post EventBus events, and the remove actions also update the
 * cached coterie.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.db.cache.feed.FeedCache
import com.renrorel.coterie.extension.*
import com.renrorel.coterie.extension.stringOf as string
import com.renrorel.coterie.extension.stringOf as appString
import com.renrorel.coterie.extension.replaceIdentifier as customRoleName
import com.renrorel.coterie.extension.colorOf as color
import com.renrorel.coterie.extension.drawableOf as drawable
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.extension.formatBanEnd as banTimeText
import com.renrorel.coterie.extension.setLevelIcon as applyIcon
import com.renrorel.coterie.extension.applyLevelStyle as applyLevelBackground
import com.renrorel.coterie.extension.setVisible as visible
import com.renrorel.coterie.im.presentation.business.ConversationListener
import com.renrorel.coterie.im.presentation.business.TeamSessionManager
import com.renrorel.coterie.im.presentation.model.ViewConversation
import com.renrorel.coterie.model.MenuItem2
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.model.PhotoPreViewBean
import com.renrorel.coterie.model.UserId
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.network.disposeOnDestroy
import com.renrorel.coterie.network.handleApiError
import com.renrorel.coterie.network.ioToMain
import com.renrorel.coterie.network.req.PunchReq
import com.renrorel.coterie.network.viewmodel.CoterieOperationViewModel
import com.renrorel.coterie.network.viewmodel.UserViewModel
import com.renrorel.coterie.ui.common.CommonHelper
import com.renrorel.coterie.ui.home.coterie.feed.PhotoPreviewActivity
import com.renrorel.coterie.network.viewmodel.CoterieViewModel
import com.renrorel.coterie.ui.home.coterie.punch.PunchCalendarActivity
import com.renrorel.coterie.ui.home.coterie.setting.SetCoAdminEvent
import com.renrorel.coterie.ui.home.coterie.setting.UserInfoEvent
import com.renrorel.coterie.ui.im.ImChatActivity
import com.renrorel.coterie.ui.im.C2CChatViewModel as StartC2CChatViewModel
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.ui.notify.ApplyDetailActivity
import com.renrorel.coterie.utils.CoterieTextUtils as AppUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.dialog.ListDialog
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.library.c_2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class UserCardViewHolder2(containerView: View) : c_2<UserInfo>(containerView) {

    /**
     * Lazily created map from view id to the findViewById result, filled by a(id); entries stay
     * for the life of the holder.
     */
    private var viewCache: HashMap<Int, View?>? = null

    internal val context = containerView.context

    /**
     * Null when the context is not an AppCompatActivity. The lazy view models below cast context
     * to AppCompatActivity unconditionally, so this holder must be shown inside one.
     */
    internal val fragmentManager = (context as? AppCompatActivity)?.supportFragmentManager

    /**
     * Reset on every bind from the member's partition. showMenu uses it to decide whether the
     * calendar entry appears, and showPunchCalendar passes it to the activity request.
     */
    private var partitionId: String? = null

    /**
     * Each view model is scoped to the hosting activity, so all cards in that activity share one
     * instance; each is created on first use.
     */
    private val userViewModel by lazy {
        ViewModelProvider(context as AppCompatActivity)[UserViewModel::class.java]
    }

    private val coterieViewModel by lazy {
        ViewModelProvider(context as AppCompatActivity)[CoterieViewModel::class.java]
    }

    private val coterieOperationViewModel by lazy {
        ViewModelProvider(context as AppCompatActivity)[CoterieOperationViewModel::class.java]
    }

    private val chatViewModel by lazy {
        ViewModelProvider(context as AppCompatActivity)[StartC2CChatViewModel::class.java]
    }

    /**
     * Every CoterieStore lookup and server call in this holder is keyed by this value, so it must
     * be filled before binding or acting.
     */
    @com.werb.library.inject.Inject("identifier")
    var coterieId: String = ""

    internal var menuDialog: ListDialog? = null
    /**
     * The member from the latest bind; the action methods return early, or send a blank id, when
     * it or its id is null.
     */
    internal var user: UserInfo? = null
    private val permissions by lazy {
        ProfileTagsProvider()
    }

    /**
     * Runs once per holder, on the main dispatcher, at construction time.
     */
    init {
        GlobalScope.launch(Dispatchers.Main) {
            LoadShadowBitmapCoroutine(this@UserCardViewHolder2)
        }
    }

    private val menuAdapter = CardMenuClickListener(this, containerView)

    /**
     * Order matters here. The avatar listener and user are set before the exited check, which
     * returns early. An exited member's card therefore shows only the avatar, ID, name, join date
     * and exited label, with the more and message buttons hidden and no ban, badge or theme setup.
     */
    override fun a(data: UserInfo, payloads: List<Any>) {
        partitionId = data.partition?.id
        (a(R.id.avatar) as AppCompatImageView).setOnClickListener {
            PhotoPreviewActivity.start(
                context as Activity, arrayListOf(
                    PhotoPreViewBean(data.avatar.url, "0")
                ), data.avatar.url
            )
        }
        user = data

        GlideLoader.with(a(R.id.avatar) as AppCompatImageView)
            .load(data.avatar.url + AppUtils.buildOssSizeSuffix(a(R.id.avatar) as AppCompatImageView))
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .transform(com.werb.a.b(2f, context.color(R.color.color_FFFFFF)))
            .into(a(R.id.avatar) as AppCompatImageView)

        (a(R.id.no) as EmojiAppCompatTextView).text = "ID ${data.no}"
        (a(R.id.name) as EmojiAppCompatTextView).text = data.nickname
        // Nicknames longer than eight characters get a smaller font: a 9-character name gets 17sp,
        // while an 8-character or null name gets 22sp.
        if ((data.nickname?.length ?: 0) > 8) {
            (a(R.id.name) as EmojiAppCompatTextView).textSize = 17f
        } else {
            (a(R.id.name) as EmojiAppCompatTextView).textSize = 22f
        }
        (a(R.id.time) as EmojiAppCompatTextView).text = String.format(
            context.string(R.string.join_time),
            AppUtils.formatDate(data.created_ts.toLong())
        )
        // 退出用户
        if (data.exited_ts != null) {
            (a(R.id.moreLayout) as LinearLayout).visibility = View.GONE
            (a(R.id.messageLayout) as LinearLayout).visibility = View.GONE
            (a(R.id.exited) as AppCompatTextView).visibility = View.VISIBLE
            return
        }
        (a(R.id.exited) as AppCompatTextView).visibility = View.GONE

        // 禁言用户
        if (data.ban_end_ts != null) {
            (a(R.id.banTime) as FrameLayout).visibility = View.VISIBLE
            // ban_end_ts was checked just above. A formatted value of "forever" selects the
            // permanent-ban string; any other text is inserted into the timed-ban template.
            val time = data.ban_end_ts!!.banTimeText()
            if (time == "forever") {
                (a(R.id.ban) as EmojiAppCompatTextView).text = context.string(R.string.ban_user_forever)
            } else {
                (a(R.id.ban) as EmojiAppCompatTextView).text = String.format(appString(R.string.ban_user_time), time)
            }
        } else {
            (a(R.id.banTime) as FrameLayout).visibility = View.GONE
        }

        // Without a cached coterie or a theme color, the bind stops here, and the buttons, badges,
        // divider and their listeners keep whatever state they already had.
        val coterie = CoterieStore.getCoterie(coterieId) ?: return
        val themeColor = coterie.space?.theme_color?.color() ?: return

        (a(R.id.message) as AppCompatTextView).setTextColor(themeColor)
        (a(R.id.more) as AppCompatTextView).setTextColor(themeColor)
        // mutate() gives this card its own drawable state, so setting the stroke color does not
        // affect other users of the same resource. The one mutated instance then backs both
        // buttons.
        val bg = (context.drawableOrNull(R.drawable.widget_space_post_bg) as GradientDrawable).mutate() as GradientDrawable
        // A 1.5dp stroke is converted to pixels for the current screen density.
        bg.setStroke(context.dp2px(1.5f), themeColor)
        (a(R.id.messageLayout) as LinearLayout).background = bg
        (a(R.id.moreLayout) as LinearLayout).background = bg

        val messageIcon = context.drawable(R.drawable.svg_profile_message)
        val moreIcon = context.drawable(R.drawable.svg_profile_more)

        // SRC_IN keeps each icon's shape from its alpha but paints it entirely in the theme color.
        messageIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN)
        moreIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN)

        (a(R.id.message_icon) as FrameLayout).background = messageIcon
        (a(R.id.more_icon) as FrameLayout).background = moreIcon

        // Admins, co-admins and partition admins get a frame drawable and a colored role label
        // passed through customRoleName with the coterie id, and their level title is hidden. Any
        // other role gets the level icon instead, plus a title only when the space enables custom
        // titles and the member has one.
        when (data.role) {
            UserRole.admin -> {
                (a(R.id.badge) as AppCompatImageView).visibility = View.VISIBLE
                (a(R.id.userBadge) as EmojiAppCompatTextView).visibility = View.VISIBLE
                val avatarFrame = context.drawable(R.drawable.svg_admin)
                (a(R.id.badge) as AppCompatImageView).background = avatarFrame
                (a(R.id.userBadge) as EmojiAppCompatTextView).setTextColor(context.color(R.color.colorAdmin))
                (a(R.id.userBadge) as EmojiAppCompatTextView).text =
                    context.string(R.string.admin).customRoleName(coterieId)
                (a(R.id.levelTitle) as AppCompatTextView).visibility = View.GONE
            }
            UserRole.co_admin -> {
                (a(R.id.badge) as AppCompatImageView).visibility = View.VISIBLE
                (a(R.id.userBadge) as EmojiAppCompatTextView).visibility = View.VISIBLE
                val avatarFrame = context.drawable(R.drawable.svg_co_admin)
                (a(R.id.badge) as AppCompatImageView).background = avatarFrame
                (a(R.id.userBadge) as EmojiAppCompatTextView).setTextColor(context.color(R.color.colorCoAdmin))
                (a(R.id.userBadge) as EmojiAppCompatTextView).text =
                    context.string(R.string.co_admin).customRoleName(coterieId)
                (a(R.id.levelTitle) as AppCompatTextView).visibility = View.GONE
            }
            UserRole.partition_admin -> {
                (a(R.id.badge) as AppCompatImageView).visibility = View.VISIBLE
                (a(R.id.userBadge) as EmojiAppCompatTextView).visibility = View.VISIBLE
                val avatarFrame = context.drawable(R.drawable.svg_area_manager_icon)
                (a(R.id.userBadge) as EmojiAppCompatTextView).setTextColor(context.color(R.color.colorPartitionAdmin))
                (a(R.id.badge) as AppCompatImageView).background = avatarFrame
                (a(R.id.userBadge) as EmojiAppCompatTextView).text =
                    context.string(R.string.area_manager).customRoleName(coterieId)
                (a(R.id.levelTitle) as AppCompatTextView).visibility = View.GONE
            }
            else -> {
                (a(R.id.levelIcon) as AppCompatImageView).applyIcon(data)
                (a(R.id.badge) as AppCompatImageView).visibility = View.GONE
                (a(R.id.userBadge) as EmojiAppCompatTextView).visibility = View.GONE
                if (coterie.space?.custom_title == true && data.title != null) {
                    (a(R.id.levelTitle) as AppCompatTextView).text = data.title
                    (a(R.id.levelTitle) as AppCompatTextView).applyLevelBackground(data.level)
                    (a(R.id.levelTitle) as AppCompatTextView).visibility = View.VISIBLE
                } else {
                    (a(R.id.levelTitle) as AppCompatTextView).visibility = View.GONE
                }
            }
        }

        // The viewer's own card never shows the message or more buttons.
        if (data.id == coterie.me?.id) {
            (a(R.id.messageLayout) as LinearLayout).visibility = View.GONE
            (a(R.id.moreLayout) as LinearLayout).visibility = View.GONE
        } else {
            // Apply details are offered only when the member has applies and either the viewer is
            // admin, or the viewer is co-admin and the member is neither admin nor co-admin. For
            // example, a co-admin viewing another co-admin gets false.
            val hasApplies = data.has_applies && ((coterie.me?.role ?: false) == UserRole.admin
                    || ((coterie.me?.role ?: false) == UserRole.co_admin && (user?.role ?: false) != UserRole.admin && (user?.role ?: false) != UserRole.co_admin))

            val checkIn = coterie.check_in_activity

            // The more button appears in any of these cases: the viewer is admin, apply details
            // exist, a check-in activity runs, or the viewer may remove or ban members and this
            // member is neither admin nor co-admin.
            val showMore = coterie.me?.role == UserRole.admin
                    || hasApplies
                    || checkIn
                    || ((permissions.contains(Permissions.remove_member.name) || permissions.contains(Permissions.ban_member.name))
                    && (data.role != UserRole.admin && data.role != UserRole.co_admin))

            (a(R.id.moreLayout) as LinearLayout).visible(showMore)

            // The message button depends only on whether the create_private_chat permission name
            // is present.
            val showMessage = permissions.contains(Permissions.create_private_chat.name)

            (a(R.id.messageLayout) as LinearLayout).visible(showMessage)

            // The divider shows only when both buttons are visible, so this check must run after
            // both visibility calls above.
            if ((a(R.id.moreLayout) as LinearLayout).visibility == View.VISIBLE && (a(R.id.messageLayout) as LinearLayout).visibility == View.VISIBLE) {
                a(R.id.slide)!!.visible(true)
            } else {
                a(R.id.slide)!!.visible(false)
            }

            (a(R.id.moreLayout) as LinearLayout).setOnClickListener(MoreDialogClickListener(this, hasApplies))
            (a(R.id.messageLayout) as LinearLayout).setOnClickListener(OnLoginClickListener(this, data))
        }
    }

    /**
     * Returns without a request when the member has no id. On success, the returned c2c group id
     * is resolved to a conversation; a null conversation shows the join-chat error toast instead
     * of opening the chat screen.
     */
    internal fun startChat(user: UserInfo) {
        chatViewModel.startChat(
            coterieId,
            user.id ?: return
        ) {
            TeamSessionManager.instance.fetchTeamConversation(
                it.im_c2c_group_id,
                object : ConversationListener {
                    override fun onConversationChanged(conversation: ViewConversation?) {
                        if (conversation != null) {
                            ImChatActivity.start(context as Activity, conversation)
                        } else {
                            ToastUtils.show(context, context.string(R.string.join_chat_error))
                        }
                    }
                }
            )
        }
    }

    /**
     * Builds a new dialog and entry list from the cached coterie on every call, and returns
     * silently when the coterie is not cached. Entries are created in the order of the checks
     * below, ending with the grey cancel entry.
     */
    internal fun showMenu(hasApplies: Boolean) {
        val coterie = CoterieStore.getCoterie(coterieId) ?: return
        val dialog = ListDialog.newInstance()
        dialog.adapter.a(com.werb.library.link.RegisterItem(R.layout.layout_menu_feed, MenuViewHolder::class.java, menuAdapter))
        val adapter = dialog.adapter
        // The calendar entry appears when area mode is on and the member has a non-empty
        // partition, or whenever a check-in activity runs.
        val showCalendar =
            (coterie.isOpenArea && (!partitionId.isNullOrEmpty())) || coterie.check_in_activity
        if (showCalendar) {
            adapter.b(MenuItem2(a().context.string(R.string.look_other_calendar_punch)))
        }

        if (hasApplies) {
            adapter.b(MenuItem2(a().context.string(R.string.look_other_apply_detail)))
        }

        // 设置 取消为co_admin
        if (coterie.me?.role == UserRole.admin) {
            // Only an admin viewer gets role toggles. A co-admin member gets the cancel entry, an
            // admin member gets nothing, and any other role, including null, gets set-to-co-admin.
            when (user?.role) {
                UserRole.co_admin -> {
                    adapter.b(MenuItem2(a().context.string(R.string.cancel_co_admin)))
                }
                UserRole.admin, UserRole.co_admin -> {
                }
                else -> {
                    adapter.b(MenuItem2(a().context.string(R.string.set_to_co_admin)))
                }
            }
        }

        // The ban and remove entries are skipped for admins and for members with no role. The ban
        // entry becomes unban when a ban end time is set.
        if (user?.role != UserRole.admin && user?.role != null) {
            // 禁言,解除禁言
            if (permissions.contains(Permissions.ban_member.name)) {
                if (user?.ban_end_ts != null) {
                    adapter.b(MenuItem2(a().context.string(R.string.unban_user)))
                } else {
                    adapter.b(MenuItem2(a().context.string(R.string.ban_user)))
                }
            }
            // 移出指定用户
            if (permissions.contains(Permissions.remove_member.name)) {
                adapter.b(MenuItem2(a().context.string(R.string.kick_space)))
            }
        }

        // The gift-VIP entry needs both an admin viewer and a vipBlock value of exactly 1.
        if (coterie.me?.role == UserRole.admin && coterie.vip?.vipBlock == 1) {
            adapter.b(MenuItem2(a().context.string(R.string.give_vip)))
        }
        dialog.bindAdapter(adapter)
        adapter.b(
            MenuItem2(
                a().context.string(R.string.cancel),
                MyApp.instance.color(R.color.color_758C94)
            )
        )
        menuDialog = dialog
    }

    internal fun showPunchCalendar() {
        // The request runs on IO and is delivered on main. Errors pass through handleApiError, and
        // the empty error lambda adds no further handling. The subscription is disposed when the
        // activity is destroyed.
        PunchReq.requestActivity(coterieId, partitionId)
            .compose(ioToMain())
            .compose(handleApiError(coterieId))
            .subscribe({
                PunchCalendarActivity.start(context as Activity, coterieId, it, user)
            }, {})
            .disposeOnDestroy(context as FragmentActivity)
    }

    internal fun showApplyDetail() {
        val userId = user?.id ?: return
        // The fetch only happens when context is an Activity. The returned apply must carry an id,
        // because it is forced non-null when the detail screen opens.
        if (context is Activity) coterieOperationViewModel.fetchApplyByMember(
            coterieId, userId
        ) {
            ApplyDetailActivity.start(
                context, it.id!!,
                apply = it
            )
        }
    }

    internal fun cancelCoAdmin() {
        // A missing member id is sent as an empty string rather than causing a return. On success,
        // the local role becomes member, so the next showMenu offers set-to-co-admin, and two
        // events are posted.
        coterieViewModel.cancelCoAdmin(
            coterieId,
            user?.id ?: ""
        ) {
            ToastUtils.show(context, context.string(R.string.cancel_co_admin_ok))
            user?.role = UserRole.member
            EventBus.getDefault().post(CommonHelper())
            EventBus.getDefault().post(SetCoAdminEvent(user))
        }
    }

    internal fun setCoAdmin() {
        val userIds = ArrayList<String>()
        // Returns before any request if the member or its id is null; otherwise a single-id list
        // is sent. On success, the local role becomes co_admin, so the next showMenu offers the
        // cancel entry instead.
        val currentUser = user ?: return
        userIds.add(currentUser.id ?: return)
        coterieViewModel.setCoAdmin(
            coterieId,
            UserId(userIds)
        ) {
            ToastUtils.show(context, context.string(R.string.set_to_co_admin_ok))
            user?.role = UserRole.co_admin
            EventBus.getDefault().post(CommonHelper())
            EventBus.getDefault().post(SetCoAdminEvent(user))
        }
    }

    /**
     * 禁言
     */
    private fun banUser(time: String, restore: Boolean) {
        // time is forwarded unchanged together with the nickname, which is empty when null.
        // Success posts only a CommonHelper event, with no toast.
        val currentUser = user ?: return
        userViewModel.banUser(
            coterieId, currentUser.id ?: return, currentUser.nickname ?: "", time
        ) {
            EventBus.getDefault().post(CommonHelper())
        }
    }

    /**
     * 付费家园移出前先查退款: 免费或不可退的直接删除, 可退的确认退款后移出
     */
    internal fun updateUserStateOf(money: String, removeData: Boolean) {
        // The check result goes to RemoveMemberCheckHandler together with removeData; no request
        // is made when the member has no id.
        val userId = user?.id ?: return
        userViewModel.checkMember(coterieId, userId, RemoveMemberCheckHandler(this, removeData))
    }

    /**
     * 移出用户
     */
    internal fun kickUser(deleteExited: Boolean) {
        val userId = user?.id ?: return
        // deleteExited is sent as the string "true" or "false". On success, the cached coterie's
        // member count drops by one (for example, 10 becomes 9) and the member is removed from
        // latest_members before the cache is saved. A UserInfoEvent is then posted and the hosting
        // activity is finished. Failures go to ErrorToastHandler.
        userViewModel.kickUser(coterieId, userId, deleteExited.toString(), {
            ToastUtils.show(context, context.string(R.string.remove_user_succeed))
            val coterie = CoterieStore.getCoterie(coterieId)
            if (coterie != null) {
                coterie.space?.let { space ->
                    space.users_count = space.users_count - 1
                }
                coterie.latest_members?.removeAll {
                    it.id == user?.id
                }
                FeedCache.saveCoterieCache(coterieId, coterie)
            }
            user?.let {
                EventBus.getDefault().post(UserInfoEvent(it))
            }
            if (context is Activity) {
                context.finish()
            }
        }, ErrorToastHandler(this))
    }

    /**
     * 解除禁言
     */
    internal fun unbanUser() {
        val userId = user?.id ?: return
        userViewModel.unbanUser(coterieId, userId) {
            ToastUtils.show(context, context.string(R.string.unban_user_succeed))
            EventBus.getDefault().post(CommonHelper())
        }
    }

    /**
     * 删除用户
     */
    internal fun deleteUser(deleteExited: Boolean) {
        val userId = user?.id ?: return
        userViewModel.kickUser(
            coterieId,
            userId,
            deleteExited.toString(), {
                // The success toast uses the application context and is posted 100 ms later on the
                // main looper, so it does not depend on the activity that is finished at the end
                // of this callback.
                Handler(Looper.getMainLooper()).postDelayed({
                    ToastUtils.show(
                        MyApp.instance,
                        MyApp.instance.string(
                            R.string.remove_user_succeed
                        )
                    )
                }, 100)
                // The cache update and event below mirror kickUser; this call passes no failure
                // handler.
                val coterie = CoterieStore.getCoterie(coterieId)
                if (coterie != null) {
                    coterie.space?.let { space ->
                        space.users_count = space.users_count - 1
                    }
                    coterie.latest_members?.removeAll {
                        it.id == user?.id
                    }
                    FeedCache.saveCoterieCache(coterieId, coterie)
                }
                user?.let {
                    EventBus.getDefault().post(UserInfoEvent(it))
                }
                if (context is Activity) {
                    context.finish()
                }
            }
        )
    }

    /**
     * Returns null when the root view is unavailable. Otherwise each id is searched once and the
     * found view is reused on later calls. Callers in the bind method cast the result without null
     * checks.
     */
    override fun a(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            val containerView = a() ?: return null
            view = containerView.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }
}
