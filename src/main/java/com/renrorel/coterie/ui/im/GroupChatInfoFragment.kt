/*
 * Shows a group chat's info and settings screen as one RecyclerView list and turns row clicks and
 * edits into view model calls. onViewCreated registers the row holders, points the fragment-scoped
 * ImChatViewModel at the conversation, asks the activity-scoped ChatSettingViewModel to load the
 * chat, and only then starts observing; each chatInfo delivery lays out every row again, from
 * header to exit or dissolve. Later edits patch single rows, which are found by their title text,
 * and each new value is saved once, guarded by savePending and the saved* fields. Pin, mute and
 * clear-history actions go through IMPreferencesStore and TeamSessionManager, and
 * TeamSessionManager answers through onTeamNotify.
 */
package com.renrorel.coterie.ui.im

import android.Manifest.permission
import android.content.Intent
import android.app.Activity
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.common.event.Register
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.extension.findIndexWithTitle
import com.renrorel.coterie.extension.colorOf as resColor
import com.renrorel.coterie.extension.drawableOf as resDrawable
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.extension.setVisible as visibleIf
import com.renrorel.coterie.im.presentation.business.TeamSessionManager
import com.renrorel.coterie.im.presentation.business.TeamNotifyListener
import com.renrorel.coterie.im.presentation.model.IMSharedChat
import com.renrorel.coterie.im.presentation.model.ViewConversation
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.Line
import com.renrorel.coterie.model.SettingItemNormal
import com.renrorel.coterie.model.SettingItemRight
import com.renrorel.coterie.model.SettingItemSwitch
import com.renrorel.coterie.model.SettingItemTitle
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.store.IMPreferencesStore
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.home.coterie.setting.CoterieDescActivity
import com.renrorel.coterie.ui.home.coterie.setting.CoterieNameEvent
import com.renrorel.coterie.ui.home.coterie.setting.CoterieNicknameEvent
import com.renrorel.coterie.ui.home.coterie.setting.CoterieDescEvent
import com.renrorel.coterie.ui.im.event.ChatEventStub
import com.renrorel.coterie.ui.im.event.MemberEventStub
import com.renrorel.coterie.ui.im.event.SaveChat
import com.renrorel.coterie.ui.im.event.TransferChat
import com.renrorel.coterie.ui.im.event.UpdateChatMemberInfo
import com.renrorel.coterie.ui.im.setting.ChatSettingViewModel
import com.renrorel.coterie.utils.AppConfig
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.LogUtils.log as logUtils
import com.renrorel.coterie.utils.show as showToast
import com.renrorel.coterie.widget.card.AvatarAdd
import com.renrorel.coterie.widget.card.AvatarAddHolder
import com.renrorel.coterie.widget.card.AvatarTitleWithSub
import com.renrorel.coterie.widget.card.AvatarTitleWithSubHolder
import com.renrorel.coterie.widget.card.SettingItemHolder
import com.renrorel.coterie.widget.card.SettingItemViewHolder
import com.renrorel.coterie.widget.card.SettingSwitchHolder
import com.renrorel.coterie.widget.card.SettingTitleViewHolder
import com.renrorel.coterie.widget.card.TextAndAvatar
import com.renrorel.coterie.widget.card.TextAndAvatarHolder
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.share.ShareToXActivity
import com.werb.azure.Azure
import org.greenrobot.eventbus.ThreadMode
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Implements TeamNotifyListener so that TeamSessionManager.fetchTeam and setNotifyDisabled can
 * report the notification state back to onTeamNotify, which owns the notice switch row.
 */
class GroupChatInfoFragment : AppBaseFragment(), TeamNotifyListener {

    /**
     * Attached to the TextAndAvatar rows. It asks for READ_EXTERNAL_STORAGE through Azure and
     * opens the gallery only when the subscribe callback gets true; a refusal does nothing and
     * shows no message.
     */
    inner class AvatarPickClickListener : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, i: Int) {
            super.onItemClick(view, i)
            Azure(requireActivity())
                .permissions(permission.READ_EXTERNAL_STORAGE)
                .subscribe {
                    if (it) {
                        pickImage()
                    }
                }.request()
        }
    }

    //设置
    private val settingViewModelLazy = lazy {
        // Scoped to the activity, so this view model and its LiveData values outlive the
        // fragment's view. A recreated view therefore gets the last values again, which is why the
        // saved* guards exist.
        ViewModelProvider(requireActivity(), ChatSettingViewModel.Factory()).get(ChatSettingViewModel::class.java)
    }

    private val viewModel: ChatSettingViewModel by settingViewModelLazy

    private val imChatViewModelLazy = lazy {
        // Scoped to this fragment, unlike viewModel; it holds the current conversation and the
        // refreshFlag that follows a history clear.
        ViewModelProvider(this).get(ImChatViewModel::class.java)
    }
    private val imChatViewModel: ImChatViewModel by imChatViewModelLazy

    //tid
    private lateinit var chatTid: String

    /**
     * Set from chatType 1 and 2 in the chatInfo observer and reused when the avatar and name
     * observers rebuild the header row.
     */
    private var isTypeOne = false
    private var isTypeTwo = false
    private var auditEnabled = false
    /**
     * Set by saveChat and cleared by the next chatIdLiveData delivery, so that only a result that
     * follows a save from this screen is logged and can post MemberEventStub.
     */
    private var savePending = false
    // The edits already saved: a view made again gets them once more from the view model.
    private var savedAvatar: String? = null
    private var savedName: String? = null
    private var savedDesc: String? = null
    private var savedNickname: String? = null
    /**
     * Unlike the string guards, which compare by reference, this one compares the Boolean by
     * value.
     */
    private var savedPin: Boolean? = null
    private val adapter = com.werb.library.MoreAdapter()

    private val avatarClickListener = AvatarPickClickListener()

    /**
     * Opens NewHomeActivity for the coterie that CoterieStore finds under chatName. When no
     * coterie matches, null is passed as the space.
     */
    private val spaceClickListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, i: Int) {
            super.onItemClick(view, i)
            NewHomeActivity.start(requireActivity(), CoterieStore.getCoterie(viewModel.chatName ?: "")?.space,
                fromCoterieSetting = true)
        }
    }

    /**
     * Relies on the clicked view's tag holding a SettingItemNormal, so a tag of any other type
     * throws ClassCastException. The row's current text goes to CoterieDescActivity as the
     * starting value, and its result comes back through descUpdate.
     */
    private val descClickListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, i: Int) {
            super.onItemClick(view, i)
            val item = view.tag as SettingItemNormal
            CoterieDescActivity.start(context as Activity, viewModel.chatName.orEmpty(), AppConfig.groupDesc, value = item.title)
        }
    }

    private val actionClickListener = ChatActionClickListener()

    override fun getRegister(): Register
        = Register.CD

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_group_chat, container, false)
    }

    /**
     * Holder registration and attaching the RecyclerView happen before any rows exist; rows appear
     * only once chatInfo is delivered. When chatName is null nothing is loaded and no observer is
     * set, so the list stays empty.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTitleBar()
        adapter.e()
        //信息概览
        adapter.a(AvatarTitleWithSubHolder::class.java, spaceClickListener)

        // The extra maps read chatName and groupId once, at registration. Later changes that the
        // chatInfo observer writes into the view model do not reach these holders.
        adapter.a(com.werb.library.link.RegisterItem(
            R.layout.layout_coterie_setting_right_title, SettingItemHolder::class.java, null,
            mapOf("identifier" to viewModel.chatName.orEmpty(), "tid" to viewModel.groupId)
        ))
        adapter.a(com.werb.library.link.RegisterItem(
            R.layout.layout_coterie_setting_switch, SettingSwitchHolder::class.java, null,
            mapOf("identifier" to viewModel.chatName.orEmpty())
        ))
        //成员列表
        adapter.a(AvatarAddHolder::class.java)
        adapter.a(TextAndAvatarHolder::class.java, avatarClickListener)
        // The title rows use actionClickListener, which decides what a click means from the row's
        // position.
        adapter.a(com.werb.library.link.RegisterItem(
            R.layout.layout_coterie_setting_title, SettingTitleViewHolder::class.java, actionClickListener,
            mapOf("identifier" to viewModel.chatName.orEmpty())
        ))
        adapter.a(com.werb.library.link.RegisterItem(
            R.layout.layout_punch_height_normal, SettingItemViewHolder::class.java, descClickListener
        ))

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        adapter.a(recyclerView)

        // The conversation is filled in and posted to ImChatViewModel before loadChatInfo is
        // called, and observeViewModel runs only after the load has been requested.
        val conversationLiveData = imChatViewModel.currentConversation
        val conversation = ViewConversation()
        viewModel.chatName?.let {
            conversation.identifier = it
            conversation.id = viewModel.groupId
            conversationLiveData.value = conversation
            // Reads chatName again before loading, and the load uses it together with groupId.
            viewModel.chatName?.let { identifier ->
                viewModel.loadChatInfo(identifier, viewModel.groupId)
                observeViewModel()
            }
        }
    }

    private fun initTitleBar() {
        requireView().findViewById<EmojiAppCompatTextView>(R.id.midTitle).text = resString(R.string.group_chat_info)
        requireView().findViewById<Toolbar>(R.id.toolbar).let {
            it.navigationIcon = requireActivity().resDrawable(R.drawable.svg_back_dark)
            it.setNavigationOnClickListener { requireActivity().finish() }
        }
        // The share button packs whatever chatInfo holds when it is tapped. Before the first load,
        // every field falls back to an empty string.
        requireView().findViewById<AppCompatImageView>(R.id.rightAction).setOnClickListener {
            ShareToXActivity.start(requireActivity(), true,
                sharedChat = IMSharedChat(viewModel.chatInfo.value?.avatar ?: "", viewModel.groupName,
                    viewModel.chatName ?: "", viewModel.chatInfo.value?.intro ?: "",
                    viewModel.chatInfo.value?.chatName ?: "", viewModel.chatInfo.value?.tid ?: ""))
        }
    }

    private fun observeViewModel() {

        // Each delivery writes the chat's ids, conditions and audit flag back into the view model
        // and then runs the whole row sequence below again, so the row order here is what the
        // title lookups in the later observers and in onTeamNotify rely on.
        viewModel.chatInfo.observe(viewLifecycleOwner) {
            adapter.c()

            viewModel.groupName = it.id
            viewModel.chatName = it.identifier
            viewModel.conditions.clear()
            viewModel.conditions.addAll(it.conditions.toMutableList())
            // The chat counts as joinable only when it has no join conditions.
            viewModel.setJoinable(it.conditions.isEmpty())

            // True while audit == 1. The chat's settings read the same flag from loadingLiveData.
            auditEnabled = it.audit == 1
            viewModel.loadingLiveData.postValue(auditEnabled)

            // chatTid is set only here. The pin, mute and clear-history paths read it, so they
            // need at least one chatInfo delivery first, or the lateinit access throws.
            chatTid = it.tid

            isTypeOne = it.chatType == 1

            isTypeTwo = it.chatType == 2

            // True when the chat's masterId equals my id in the coterie for chatName. If the store
            // has no such coterie, the right side is null.
            val saveRole = it.masterId == CoterieStore.getCoterie(viewModel.chatName ?: "")?.me?.id

            val isAdmin = CoterieStore.getCoterie(viewModel.chatName ?: "")?.me?.role == UserRole.admin
            // The share button is shown only for chatType 0 chats whose master is the current
            // user.
            requireView().findViewById<AppCompatImageView>(R.id.rightAction)
                .visibleIf(viewModel.chatInfo.value?.chatType == 0 && saveRole)

            // Row 0 is this spacer and row 1 is the header. The avatar and name observers rewrite
            // position 1 directly for this reason.
            adapter.b(Division(0, dp2px(26f)))
            adapter.b(
                AvatarTitleWithSub(
                    it.avatar, it.chatName, CoterieStore.getCoterie(it.identifier)?.space?.name.orEmpty(),
                    isTypeOne, isTypeTwo, auditEnabled
                )
            )
            adapter.b(Division(0, dp2px(26f)))

            adapter.b(Line(dp2px(1f), 0, resColor(R.color.colorLineBg)))
            adapter.b(Division(0, dp2px(10f)))

            // The member count is the size of the members list put into people_count, so 12
            // members format that string with 12.
            adapter.b(
                SettingItemRight(
                    resString(R.string.group_chat_member),
                    resString(R.string.people_count).format(it.members.size),
                    arrow = true
                )
            )
            // The third flag is true once chatMemberNumber reaches limitNum: with 50 members and a
            // limit of 50 it is true, with 49 it is false.
            adapter.b(AvatarAdd(it.members.toMutableList(), it.chatType == 1, it.chatMemberNumber >= it.limitNum, saveRole))
            adapter.b(Division(0, dp2px(10f)))
            adapter.b(Line(dp2px(1f), 0, resColor(R.color.colorLineBg)))

            adapter.b(Division(0, dp2px(10f)))
            // The avatar and name rows show an arrow only for the chat's master, and never when
            // isTypeTwo is set.
            adapter.b(TextAndAvatar(resString(R.string.group_chat_avatar), it.avatar, saveRole && !isTypeTwo))
            adapter.b(
                SettingItemRight(
                    resString(R.string.group_chat_name),
                    it.chatName,
                    arrow = saveRole && !isTypeTwo
                )
            )
            // An empty intro gives one right-aligned row. A non-empty intro gives a title row
            // followed by a text row, which the description observer and descClickListener depend
            // on. For a chatType 2 chat the arrow follows the admin role, so an admin who is not
            // the master still sees it.
            if (it.intro.isEmpty()) {
                adapter.b(
                    SettingItemRight(
                        resString(R.string.group_chat_desc),
                        it.intro,
                        arrow = if (isTypeTwo) isAdmin else saveRole
                    )
                )
            } else {
                adapter.b(SettingItemTitle(resString(R.string.group_chat_desc), resColor(R.color.colorTitleTextLevel2), 17f))
                adapter.b(
                    SettingItemNormal(
                        it.intro,
                        arrow = if (isTypeTwo) isAdmin else saveRole
                    )
                )
            }

            adapter.b(Division(0, dp2px(10f)))
            adapter.b(Line(dp2px(1f), 0, resColor(R.color.colorLineBg)))

            adapter.b(Division(0, dp2px(10f)))
            // The switch starts on when a positive pin time is stored for the tid. A stored 0 or
            // no entry shows it off.
            adapter.b(
                SettingItemSwitch(
                    resString(R.string.set_to_top), IMPreferencesStore.getPinTime(it.tid).run { this > 0L }
                )
            )

            adapter.b(Division(0, dp2px(10f)))
            adapter.b(Line(dp2px(1f), 0, resColor(R.color.colorLineBg)))

            adapter.b(Division(0, dp2px(10f)))

            // Management rows appear only for chatType 0 chats and only for the master, an admin
            // or a co_admin. Of those, only the master also gets the manager row.
            if (it.chatType == 0) {
                val adminRole = CoterieStore.getCoterie(viewModel.chatName ?: "")?.me?.role == UserRole.co_admin
                // 管理员
                if (saveRole || isAdmin || adminRole) {
                    // 管理员
                    val dataManagerRight = resString(R.string.group_chat_manager_data)
                    adapter.b(SettingItemRight(dataManagerRight, ""))
                    val managerRight = resString(R.string.group_chat_manager)
                    val managerRightSub = resString(R.string.manager_group_chat_desc)
                    if (saveRole) {
                        adapter.b(SettingItemRight(managerRight, managerRightSub))
                    }

                    adapter.b(Division(0, dp2px(10f)))
                    adapter.b(Line(dp2px(1f), 0, resColor(R.color.colorLineBg)))

                    adapter.b(Division(0, dp2px(10f)))
                }
            }
            val nicknameStr = resString(R.string.group_chat_my_nickname)
            adapter.b(SettingItemRight(nicknameStr, it.nickname))

            adapter.b(Division(0, dp2px(10f)))
            adapter.b(Line(dp2px(1f), 0, resColor(R.color.colorLineBg)))

            adapter.b(Division(0, dp2px(10f)))
            adapter.b(
                SettingItemTitle(
                    resString(R.string.clear_chat),
                    resColor(R.color.colorAccent),
                    17f
                )
            )
            // No exit or dissolve row is added when isTypeTwo is set. Otherwise the master gets
            // dissolve and every other member gets exit; ChatActionClickListener tells them apart
            // by this title.
            if (!isTypeTwo) {
                adapter.b(
                    SettingItemTitle(
                        resString(if (saveRole) R.string.group_chat_dissolve else R.string.group_chat_exit),
                        resColor(R.color.colorAccent),
                        17f
                    )
                )
            }
            adapter.b(Division(0, dp2px(10f)))
            adapter.b(Line(dp2px(1f), 0, resColor(R.color.colorLineBg)))

            logUtils("viewModel.chatInfo.value?.tid = ${viewModel.chatInfo.value?.tid}")
            // Called after every row exists, so the set_to_top row is already in the list when
            // onTeamNotify looks for it.
            TeamSessionManager.fetchTeam(viewModel.chatInfo.value?.tid.orEmpty(), this)
        }

        //退群或者群解散成功
        viewModel.adminLiveData.observe(viewLifecycleOwner) {
            showToast(resString(R.string.group_chat_dissolve))
            org.greenrobot.eventbus.EventBus.getDefault().post(ChatEventStub())
            requireActivity().finish()
        }
        viewModel.muteLiveData.observe(viewLifecycleOwner) {
            showToast(resString(R.string.group_chat_exit))
            org.greenrobot.eventbus.EventBus.getDefault().post(ChatEventStub())
            requireActivity().finish()
        }
        //置顶
        viewModel.transferLiveData.observe(viewLifecycleOwner) {
            if (it == savedPin) return@observe
            savedPin = it
            if (it) {
                IMPreferencesStore.setPinTime(chatTid, System.currentTimeMillis())
            } else {
                IMPreferencesStore.removePinTime(chatTid)
            }
        }
        //消息免打扰
        viewModel.exitLiveData.observe(viewLifecycleOwner) {
            if (it) {
                TeamSessionManager.setNotifyDisabled(chatTid, true, this)
            } else {
                TeamSessionManager.setNotifyDisabled(chatTid, false, this)
            }
        }
        //群头像修改
        viewModel.titleLiveData.observe(viewLifecycleOwner) {
            logUtils("群聊详情 头像更新")
            // The avatar row is found by its title. Position 1 then gets a new header so that the
            // header and the row show the same avatar.
            adapter.findIndexWithTitle(resString(R.string.group_chat_avatar))
            .let { index -> adapter.b(index, TextAndAvatar(resString(R.string.group_chat_avatar), it)) }

            adapter.b(
                1,
                AvatarTitleWithSub(
                    it,
                    viewModel.chatInfo.value?.chatName.orEmpty(),
                    CoterieStore.getCoterie(viewModel.chatName ?: "")?.space?.name.orEmpty(),
                    isTypeOne, isTypeTwo, auditEnabled
                )
            )

            // The reference check skips the save when the same string instance is delivered again,
            // as happens when a new view observes the activity-scoped LiveData.
            if (it === savedAvatar) return@observe
            savedAvatar = it
            val chat = SaveChat(
                avatar = it,
                chatId = viewModel.groupName,
                tid = viewModel.chatName
            )
            saveChat(chat)
        }
        //群名称修改
        viewModel.nameLiveData.observe(viewLifecycleOwner) {
            logUtils("群聊详情 名称更新")
            // The name row and the header at position 1 are both refreshed before the save guard.
            // The header takes its avatar from chatInfo, which this edit does not change.
            adapter.findIndexWithTitle(resString(R.string.group_chat_name))
                .let { index -> adapter.b(index, SettingItemRight(resString(R.string.group_chat_name), it)) }

            adapter.b(
                1,
                AvatarTitleWithSub(
                    viewModel.chatInfo.value?.avatar.orEmpty(), it,
                    CoterieStore.getCoterie(viewModel.chatName ?: "")?.space?.name.orEmpty(),
                    isTypeOne, isTypeTwo, auditEnabled
                )
            )

            if (it === savedName) return@observe
            savedName = it
            val chat = SaveChat(
                chatName = it,
                chatId = viewModel.groupName,
                tid = viewModel.chatName
            )
            saveChat(chat)
        }
        //群简介修改
        viewModel.descriptionLiveData.observe(viewLifecycleOwner) {
            logUtils("群聊详情 简介更新")
            // The text row sits one below the description title row, unless the intro was empty
            // and the description is a single right-aligned row.
            adapter.findIndexWithTitle(resString(R.string.group_chat_desc))
                .let { index ->
                    if (viewModel.chatInfo.value?.intro.isNullOrEmpty()) {
                        adapter.b(index, SettingItemRight(resString(R.string.group_chat_desc), it))
                    } else {
                        adapter.b(index + 1, SettingItemNormal(it))
                    }
                }

            if (it === savedDesc) return@observe
            savedDesc = it
            val chat = SaveChat(
                intro = it,
                chatId = viewModel.groupName,
                tid = viewModel.chatName
            )
            saveChat(chat)
        }
        viewModel.toastLiveData.observe(viewLifecycleOwner) {
            logUtils("群聊详情 昵称更新")
            // The nickname goes through editMember instead of saveChat, so savePending stays unset
            // and this path never leads to MemberEventStub.
            adapter.findIndexWithTitle(resString(R.string.group_chat_my_nickname))
            .let { index -> adapter.b(index, SettingItemRight(resString(R.string.group_chat_my_nickname), it)) }
            if (it === savedNickname) return@observe
            savedNickname = it
            viewModel.editMember(
                UpdateChatMemberInfo(
                    identifier = viewModel.chatName,
                    updateType = "nickname",
                    chatId = viewModel.groupName,
                    nickname = it
                )
            )
        }

        // MemberEventStub is posted only for a pending save and when the observed chat id is
        // non-null.
        viewModel.chatIdLiveData.observe(viewLifecycleOwner) {
            if (!savePending) return@observe
            savePending = false
            logUtils("群详情 修改群聊信息成功")
            if (it != null) {
                org.greenrobot.eventbus.EventBus.getDefault().post(MemberEventStub())
            }
        }

        // The toast shows at once, and the page closes about one second later. lifecycleScope is
        // cancelled if the fragment is destroyed first, and then finish is skipped.
        imChatViewModel.refreshFlag.observe(viewLifecycleOwner) {
            // 清空聊天记录后稍候关闭页面
            showToast(resString(R.string.clear_chat_success))
            lifecycleScope.launch {
                delay(1000)
                requireActivity().finish()
            }
        }
    }

    override fun onTeamNotify(on: Boolean, extString: String) {
        logUtils("onTeamNotifyListener $on")

        // A negative index means there is no notice row yet. The first callback then inserts one
        // right below the set_to_top row: with set_to_top at 14, the switch goes in at 15. Later
        // callbacks replace it in place.
        adapter.findIndexWithTitle(resString(R.string.notice_disable)).let { toIndex ->
            if (toIndex >= 0) {
                adapter.b(toIndex, SettingItemSwitch(resString(R.string.notice_disable), on))
            } else {
                adapter.findIndexWithTitle(resString(R.string.set_to_top)).let {
                    adapter.a(it + 1, SettingItemSwitch(resString(R.string.notice_disable), on))
                }
            }
        }
    }

    private fun pickImage() {
        val imageIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        // Started from the activity, so the picked image's result reaches the activity's
        // onActivityResult under RequestCodes.code18, not this fragment's.
        requireActivity().startActivityForResult(imageIntent, RequestCodes.code18)
    }

    /**
     * EventBus delivers these events on the main thread. Each one shows a success toast and hands
     * the value to the matching LiveData, whose observer updates the row and saves the value.
     */
    @Suppress("UNUSED")
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    fun nameUpdate(event: CoterieNameEvent) {
        showToast(resString(R.string.space_info_succeed))
        viewModel.nameLiveData.postValue(event.name)
    }

    @Suppress("UNUSED")
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    fun nicknameUpdate(event: CoterieNicknameEvent) {
        showToast(resString(R.string.space_info_succeed))
        viewModel.toastLiveData.postValue(event.nickname)
    }

    @Suppress("UNUSED")
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    fun descUpdate(event: CoterieDescEvent) {
        showToast(resString(R.string.space_info_succeed))
        viewModel.descriptionLiveData.postValue(event.desc)
    }

    /**
     * The flag is raised before the save is requested, so any chatIdLiveData result from this save
     * finds it set.
     */
    private fun saveChat(chat: SaveChat) {
        savePending = true
        viewModel.saveChat(chat)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Each when branch looks up the current position of a title row and compares it with the
     * clicked position; the first match wins. Exit and dissolve need chatInfo loaded and a
     * confirmation in AskDialog, while clearing history goes straight to TeamSessionManager. A
     * click on any other title row, such as the description title, matches no branch.
     */
    inner class ChatActionClickListener : com.werb.library.action.MoreClickListener() {

        override fun onItemClick(view: View, i: Int) {
            super.onItemClick(view, i)
            when (i) {
                adapter.findIndexWithTitle(resString(R.string.group_chat_exit)) -> {
                    viewModel.chatInfo.value?.let {
                        with(AskDialog.newInstance()) {
                            title(resString(R.string.group_chat_exit))
                            content(resString(R.string.exit_chat_message))
                            positive {
                                viewModel.exitChat(
                                    TransferChat(
                                        chatId = it.id,
                                        identifier = viewModel.chatName.orEmpty()
                                    )
                                )
                            }
                            show(this@GroupChatInfoFragment.childFragmentManager, AskDialog::class.java.simpleName)
                        }
                    }
                }
                // Uses chatTid, so it needs a chatInfo delivery first.
                adapter.findIndexWithTitle(resString(R.string.clear_chat)) -> {
                    TeamSessionManager.clearConversation(chatTid)
                }
                adapter.findIndexWithTitle(resString(R.string.group_chat_dissolve)) -> {
                    viewModel.chatInfo.value?.let {
                        with(AskDialog.newInstance()) {
                            title(resString(R.string.group_chat_dissolve))
                            content(resString(R.string.dissolve_chat_message))
                            positive {
                                viewModel.dissolveChat(
                                    TransferChat(
                                        chatId = it.id,
                                        identifier = viewModel.chatName.orEmpty()
                                    )
                                )
                            }
                            show(this@GroupChatInfoFragment.childFragmentManager, AskDialog::class.java.simpleName)
                        }
                    }
                }
            }
        }
    }
}
