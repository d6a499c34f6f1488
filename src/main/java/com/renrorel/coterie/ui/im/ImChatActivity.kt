package com.renrorel.coterie.ui.im

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.db.ImDraft
import com.renrorel.coterie.im.presentation.business.TeamSessionManager
import com.renrorel.coterie.im.presentation.dispatch.MessageDataHolder
import com.renrorel.coterie.im.presentation.dispatch.MessageHolder
import com.renrorel.coterie.im.presentation.dispatch.TextHolder
import com.renrorel.coterie.im.presentation.dispatch.TextTypeHolder
import com.renrorel.coterie.im.presentation.dispatch.UserInfoHolder
import com.renrorel.coterie.im.presentation.dispatch.UpdateConversationUnReadCountParams
import com.renrorel.coterie.im.presentation.model.BaseViewMessage
import com.renrorel.coterie.im.presentation.model.ChatMember
import com.renrorel.coterie.im.presentation.model.NimTeamExt
import com.renrorel.coterie.im.presentation.model.ViewConversation
import com.renrorel.coterie.im.presentation.model.ViewCustomMessage
import com.renrorel.coterie.im.presentation.model.ViewImageMessage
import com.renrorel.coterie.im.presentation.model.ViewTextMessage
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.ui.common.AtEditText
import com.renrorel.coterie.ui.common.AtUserActivity
import com.renrorel.coterie.ui.common.photopicker.PhotoPicker
import com.renrorel.coterie.ui.common.photopicker.PhotoPickLauncher
import com.renrorel.coterie.ui.im.holder.MentionResult
import com.renrorel.coterie.im.presentation.model.SmallUserInfo
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.widget.dialog.AtInputListener
import com.google.gson.Gson
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.im.event.ChatEventStub
import com.renrorel.coterie.ui.common.ProfileActivity
import com.renrorel.coterie.ui.im.holder.CustomMessageHolder
import com.renrorel.coterie.ui.im.holder.FromTextMessageHolder
import com.renrorel.coterie.ui.im.holder.ImTextMessageViewHolder
import com.renrorel.coterie.ui.im.holder.ImageMessageHolder
import com.renrorel.coterie.ui.im.holder.ImageMessageViewHolder
import com.renrorel.coterie.ui.im.holder.SystemMessageViewHolder
import com.renrorel.coterie.ui.im.setting.ChatSettingViewModel
import com.renrorel.coterie.ui.im.viewmodel.repository.ChatListEvent
import com.renrorel.coterie.ui.im.viewmodel.repository.ImNotificationRepository
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.widget.MessageActionPopup
import com.werb.library.MoreAdapter
import com.werb.library.link.MultiLink
import com.werb.library.link.RegisterItem
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.Serializable

/**
 * The chat screen of one conversation (a space's group chat or a one-to-one chat): its messages,
 * the input with send, the long-press menu (recall, delete, select) and the members' profiles.
 */
class ImChatActivity : AppBaseActivity() {

    companion object {
        /** An image of the chat as the preview pages through them. */
        class ImagePreviewModel(val image: String, val msgId: String) : Serializable

        fun start(activity: Activity?, conversation: ViewConversation) {
            activity ?: return
            val intent = Intent(activity, ImChatActivity::class.java)
            intent.putExtra(IntentKeys.conversationKey, conversation)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_not_change)
        }

        /** Marks (or unmarks) a message for the multi-select actions. */
        fun selectMessage(activity: ImChatActivity, msgId: String, select: Boolean) {
            if (select) activity.imChatViewModel.resendById(msgId) else activity.imChatViewModel.deleteMessageById(msgId)
        }
    }

    val imChatViewModel: ImChatViewModel by lazy { ViewModelProvider(this).get(ImChatViewModel::class.java) }

    /** The menus of a pressed message: messagePopMenu for text, messageActionPopup for cards. */
    val messagePopMenu by lazy { MessageActionPopup(this) }
    val messageActionPopup by lazy { MessageActionPopup(this) }

    private val adapter = MoreAdapter()
    private val mentions = mutableListOf<SmallUserInfo>()

    private val conversation: ViewConversation
        get() = imChatViewModel.currentConversation.value!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_im_chat)
        val conversation = intent.getSerializableExtra(IntentKeys.conversationKey) as? ViewConversation
        if (conversation == null) {
            finish()
            return
        }
        imChatViewModel.currentConversation.value = conversation
        // a group chat opened counts as viewed (the chat's statistics)
        ViewModelProvider(this, ChatSettingViewModel.Factory()).get(ChatSettingViewModel::class.java).loadGroupChat(conversation)

        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { finish() }
        findViewById<EmojiAppCompatTextView>(ViewIds.midTitle).text =
            if (conversation.type == NimTeamExt.TeamType.C2C.get()) conversation.c2.nickname else conversation.cName
        findViewById<EditText>(ViewIds.comment_content).setText(conversation.draft ?: "")
        findViewById<android.view.View>(R.id.send_comment).setOnClickListener(SendCommentClickListener(this))
        // "@" typed opens the chat's members to mention one (nimAtEvent takes the one picked)
        findViewById<AtEditText>(ViewIds.comment_content).setInputListener(object : AtInputListener {
            override fun onAtInput() {
                CoterieStore.getCoterie(conversation.identifier)?.space?.let {
                    AtUserActivity.start(this@ImChatActivity, RequestCodes.atUser, it, conversation = conversation)
                }
            }
        })
        findViewById<android.view.View>(R.id.pick_picture).setOnClickListener {
            PhotoPickLauncher.PhotoPickBuilder(this, conversation.identifier).start()
        }
        // The chat's details: the other member of a one-to-one chat, else the group chat's info.
        findViewById<android.view.View>(R.id.more).setOnClickListener {
            if (conversation.type == NimTeamExt.TeamType.C2C.get()) ImUserDetailActivity.start(this, conversation)
            else ImNavActivity.launch(this, "chat_info", conversation.identifier, conversation.id)
        }

        val recyclerView = findViewById<RecyclerView>(ViewIds.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter.multiRegister(MessageLinks())
        adapter.attachTo(recyclerView)

        TeamSessionManager.fetchSelfMember(conversation.id, object : com.renrorel.coterie.im.presentation.business.SessionListener {
            override fun dispatch(c1: ChatMember?) {
                imChatViewModel.currentCoterieState.value = c1
            }
        })
        imChatViewModel.messages.observe(this, Observer { messages ->
            adapter.list.clear()
            adapter.list.addAll(messages)
            adapter.notifyDataSetChanged()
            if (messages.isNotEmpty()) recyclerView.scrollToPosition(messages.size - 1)
        })
        imChatViewModel.updateStatus(30)
        // the history cleared from the chat's info
        imChatViewModel.refreshFlag.observe(this, Observer { imChatViewModel.messages.value = mutableListOf() })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK || data == null) return
        if (requestCode == RequestCodes.atUser) (data.getSerializableExtra(IntentKeys.ID_COTERIE) as? UserInfo)?.let { nimAtEvent(UserInfoHolder(it)) }
        if (requestCode == PhotoPicker.photoRequestCode) (data.getSerializableExtra(PhotoPicker.photosKey) as? List<String>)?.let { imChatViewModel.updateMessage(it) }
    }

    override fun onResume() {
        super.onResume()
        markRead()
    }

    /** The chat's messages are reloaded and none of it counts as unread. */
    private fun markRead() {
        imChatViewModel.refresh()
        ImNotificationRepository.postEvent(
            ChatListEvent.UpdateConversationUnReadCount, UpdateConversationUnReadCountParams(conversation.id, 0)
        )
    }

    override fun onPause() {
        super.onPause()
        // what was read while the chat was open is no longer unread
        markRead()
        // The unsent text stays as the conversation's draft.
        ImNotificationRepository.postEvent(ChatListEvent.UpdateDraftMessage, ImDraft().apply {
            sessionId = conversation.id
            identifier = conversation.identifier
            content = findViewById<EditText>(ViewIds.comment_content).text.toString()
        })
    }

    /** The input's text is sent as a message and the input is cleared. */
    fun sendComment() {
        val input = findViewById<EditText>(ViewIds.comment_content)
        val text = input.text.toString().trim()
        // the members mentioned go with the message, as its rows and saveMentionMe read them
        val mentioned = mentions.filter { text.contains(MentionResult.getAt() + it.nickname) }
        imChatViewModel.sendMessage(text, if (mentioned.isEmpty()) null
            else mapOf(MentionResult.getMention() to Gson().toJson(MentionResult().apply { users = mentioned })), null)
        mentions.clear()
        input.text?.clear()
    }

    fun setInputText(text: String, focus: Boolean) {
        val input = findViewById<EditText>(ViewIds.comment_content)
        input.setText(text)
        input.setSelection(text.length)
        if (focus) input.requestFocus()
    }

    /** Runs [action] unless the user is muted in this chat; a muted user is offered to unmute. */
    fun runIfNotMuted(action: () -> Unit) {
        TeamSessionManager.fetchMemberMute(conversation.id, AccountStore.imAccount, MuteCheckCallback(this, action))
    }

    /** A member's profile in the conversation's space. */
    fun showUserProfile(userId: String?) {
        userId ?: return
        ProfileActivity.start(this, conversation.identifier, UserInfo().apply { id = userId })
    }

    fun openUserProfile(user: UserInfo?) {
        user ?: return
        ProfileActivity.start(this, conversation.identifier, user)
    }

    fun openUserProfile(userId: String?) = showUserProfile(userId)

    fun showUserInfo(userId: String?) = showUserProfile(userId)

    fun showMemberInfo(userId: String?) = showUserProfile(userId)

    fun startSession(userId: String?) = showUserProfile(userId)

    /** Another chat of the space, by its team. */
    fun openChat(teamId: String) {
        TeamSessionManager.queryConversation(teamId)?.let { start(this, it) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun nimDeleteMessageEvent(event: MessageHolder) {
        imChatViewModel.removeMessage(event.message)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun nimReCallMessageEvent(event: MessageDataHolder) {
        imChatViewModel.addMessage(event.data)
    }

    /** A member to mention: "@name " goes in at the cursor, in place of the "@" typed. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun nimAtEvent(event: UserInfoHolder) {
        findViewById<AtEditText>(ViewIds.comment_content).insertUser(conversation.identifier, event.userInfo)
        mentions += SmallUserInfo(event.userInfo.id, event.userInfo.id, event.userInfo.nickname)
    }

    /** A message that failed to send is sent again. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun nimResendMessageEvent(event: TextTypeHolder) {
        (event.type as? BaseViewMessage)?.let { imChatViewModel.resendById(it.msgId) }
    }

    /** The text of a recalled message goes back into the input to be edited. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun nimReCallEditEvent(event: TextHolder) = setInputText(event.text, true)

    /** While a message's menu shows, the input gives up its focus (and the keyboard). */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun imPopShowEvent(event: VisibilityState) {
        if (event.isVisible) findViewById<EditText>(ViewIds.comment_content).clearFocus()
    }

    /** The chat was dismissed or left from its settings. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun finishChat(event: ChatEventStub) = finish()

    /** The row of each kind of message; text and card rows take their long-press menus. */
    inner class MessageLinks : MultiLink<BaseViewMessage>() {
        private val textMenu = MessageLongPressHandler(this@ImChatActivity)
        private val cardMenu = MessageMenuListener(this@ImChatActivity)

        override fun link(data: BaseViewMessage): RegisterItem = when (data) {
            is ViewTextMessage -> if (data.self) RegisterItem(R.layout.item_im_text_to, ImTextMessageViewHolder::class.java, textMenu)
            else RegisterItem(R.layout.item_im_text_from, FromTextMessageHolder::class.java, textMenu)
            is ViewImageMessage -> if (data.self) RegisterItem(R.layout.item_im_image_to, ImageMessageHolder::class.java)
            else RegisterItem(R.layout.item_im_image_from, ImageMessageViewHolder::class.java)
            is ViewCustomMessage -> if (data.sharedTopic == null && data.vote == null && data.live == null &&
                data.course == null && data.goods == null && data.sharedPublicGroupChat == null && data.vipCard == null) RegisterItem(R.layout.layout_im_system, SystemMessageViewHolder::class.java)
            else RegisterItem(R.layout.item_im_card, CustomMessageHolder::class.java, cardMenu)
            else -> RegisterItem(R.layout.layout_im_system, SystemMessageViewHolder::class.java)
        }
    }
}
