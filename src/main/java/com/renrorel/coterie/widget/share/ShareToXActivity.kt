/*
 * Presents a picker that sends shared content either to a chat conversation or to a coterie. start
 * puts a mode flag and one extra per payload kind into the intent, and lazy properties read them
 * back. onCreate then picks chat mode, with conversations from ChatListViewModel's cache, or
 * coterie mode, with paged spaces from UserViewModel. Tapping a conversation dispatches on the
 * first non-null payload to a confirm dialog that selects that conversation in ImChatViewModel and
 * hands it a custom message. Tapping a coterie enters it and opens the editor with the
 * attachments. View-model observers hide loading, show toasts, or report topic and vote shares
 * once the screen has closed.
 */
package com.renrorel.coterie.widget.share

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.showExpAndLevelDialog
import com.renrorel.coterie.api.response.SpaceListResponse
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.formatWith
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.im.presentation.business.AuthManager
import com.renrorel.coterie.im.presentation.dispatch.LoginState
import com.renrorel.coterie.im.presentation.model.CourseMessage
import com.renrorel.coterie.im.presentation.model.CustomMessageType
import com.renrorel.coterie.im.presentation.model.GoodsMessage
import com.renrorel.coterie.im.presentation.model.IMSharedChat
import com.renrorel.coterie.im.presentation.model.ImCourseMessage
import com.renrorel.coterie.im.presentation.model.ImGoodsMessage
import com.renrorel.coterie.im.presentation.model.ImLiveMessage
import com.renrorel.coterie.im.presentation.model.ImSharedChatMessage
import com.renrorel.coterie.im.presentation.model.ImSharedTopicMessage
import com.renrorel.coterie.im.presentation.model.ImVipCardMessage
import com.renrorel.coterie.im.presentation.model.ImVoteMessage
import com.renrorel.coterie.im.presentation.model.LiveMessage
import com.renrorel.coterie.im.presentation.model.NimTeamExt
import com.renrorel.coterie.im.presentation.model.SharedImage
import com.renrorel.coterie.im.presentation.model.SharedTopic
import com.renrorel.coterie.im.presentation.model.ViewConversation
import com.renrorel.coterie.im.presentation.model.VipCardMessage
import com.renrorel.coterie.im.presentation.model.VoteMessage
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Empty
import com.renrorel.coterie.network.viewmodel.UserViewModel
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.editor.NewEditorActivity
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.coterie.ui.im.ChatListViewModel
import com.renrorel.coterie.ui.im.ImChatActivity
import com.renrorel.coterie.ui.im.ImChatViewModel
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.dialog.AskDialog
import kotlinx.android.synthetic.main.activity_share_to_x.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import android.os.Looper
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.model.TopicType
import com.renrorel.coterie.network.handleResponse
import com.renrorel.coterie.network.requestTransform
import com.renrorel.coterie.network.req.TopicRequest
import com.renrorel.coterie.widget.NewToast

class ShareToXActivity : AppBaseActivity() {

    companion object {
        // ShareImageDialogAction reads the payload and the chat view model of the screen it acts for.
        fun getSharedPunch(activity: ShareToXActivity) = activity.sharedPunch
        fun getImChatViewModel(activity: ShareToXActivity) = activity.imChatViewModel

        /**
         * Opens the picker over the caller with a bottom-to-top animation. Each payload is stored
         * under its own key, and null ones read back as null. The caller must be an
         * AppCompatActivity, because the cast below throws otherwise. Nothing starts when LogUtils
         * reports the caller destroyed.
         */
        fun start(activity: Activity,
                  toChat: Boolean,
                  sharedTopic: SharedTopic? = null,
                  sharedImage: SharedImage? = null,
                  sharedChat: IMSharedChat? = null,
                  sharedVip: VipCardMessage? = null,
                  sharedVote: VoteMessage? = null,
                  sharedMixLive: LiveMessage? = null,
                  sharedCourse: CourseMessage? = null,
                  sharedShop: GoodsMessage? = null
        ) {
            if (LogUtils.isActivityDestroyed(activity as AppCompatActivity)) return

            val intent = Intent(activity, ShareToXActivity::class.java)
            intent.putExtra(IntentKeys.toChatKey, toChat)
            with(intent) {
                putExtra(IntentKeys.sharedPunchKey, sharedImage)
                putExtra(IntentKeys.shareTopicKey, sharedTopic)
                putExtra(IntentKeys.shareChatKey, sharedChat)
                putExtra(IntentKeys.shareVipKey, sharedVip)
                putExtra(IntentKeys.shareVoteKey, sharedVote)
                putExtra(IntentKeys.shareLiveKey, sharedMixLive)
                putExtra(IntentKeys.shareCourseKey, sharedCourse)
                putExtra(IntentKeys.shareGoodsKey, sharedShop)
            }
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_bottom_to_top)
        }
    }

    /**
     * Copied from toChat in onCreate. The cache observer and login events check it so that chat
     * results are ignored in coterie mode.
     */
    private var toChatMode = false
    /**
     * Defaults to true, so an intent without the flag opens chat mode.
     */
    private val toChat by lazy { intent.getBooleanExtra(IntentKeys.toChatKey, true) }
    private val adapter = com.werb.library.MoreAdapter()
    /**
     * start never sets this extra or the three below. When they are absent they read as false or
     * null, and openEditor turns null lists and text into empties.
     */
    private val isText by lazy { intent.getBooleanExtra(IntentKeys.isTextKey, false) }
    private val loadText by lazy { intent.getStringExtra(IntentKeys.loadTextKey) }
    private val loadImages by lazy { intent.getSerializableExtra(IntentKeys.loadImagesKey) as? ArrayList<String> }
    private val loadFiles by lazy { intent.getSerializableExtra(IntentKeys.loadFilesKey) as? ArrayList<String> }
    private val shareChat by lazy { intent.getSerializableExtra(IntentKeys.shareChatKey) as? IMSharedChat }
    private val shareTopic by lazy { intent.getSerializableExtra(IntentKeys.shareTopicKey) as? SharedTopic }
    private val shareVote by lazy { intent.getSerializableExtra(IntentKeys.shareVoteKey) as? VoteMessage }
    private val shareLive by lazy { intent.getSerializableExtra(IntentKeys.shareLiveKey) as? LiveMessage }
    private val shareCourse by lazy { intent.getSerializableExtra(IntentKeys.shareCourseKey) as? CourseMessage }
    private val shareGoods by lazy { intent.getSerializableExtra(IntentKeys.shareGoodsKey) as? GoodsMessage }
    private val sharedPunch by lazy { intent.getSerializableExtra(IntentKeys.sharedPunchKey) as? SharedImage }
    private val shareVip by lazy { intent?.getSerializableExtra(IntentKeys.shareVipKey) as? VipCardMessage }

    /**
     * The first non-null payload wins, in the order chat, topic, vote, live, course, goods, image,
     * VIP card. With none, the tap forwards the plain text and images to the chat screen instead.
     */
    private val conversationClickListener = object : com.werb.library.action.MoreClickListener() {//转发到 聊天
        override fun onItemClick(view: View, position: Int) {
            when {
                shareChat != null -> shareChatToIm(position)
                shareTopic != null -> shareTopicToIm(position)
                shareVote != null -> shareVoteToIm(position)
                shareLive != null -> shareLiveToIm(position)
                shareCourse != null -> shareCourseToIm(position)
                shareGoods != null -> shareGoodsToIm(position)
                sharedPunch != null -> shareImageToIm(position)
                shareVip != null -> shareVipToIm(position)
                else -> forwardToChat(position)
            }
        }
    }

    private val coterieClickListener = CoterieClickListener()


    /**
     * Scoped to this activity, so the dialog actions and ShareImageDialogAction all select and
     * send through this same instance.
     */
    private val imChatViewModel: ImChatViewModel by lazy { ViewModelProviders.of(this).get(ImChatViewModel::class.java) }
    private val chatListViewModel: ChatListViewModel by lazy { ViewModelProviders.of(this).get(ChatListViewModel::class.java) }
    private val coterieViewModel: CoterieViewModel by lazy { ViewModelProvider(this).get(CoterieViewModel::class.java) }
    private val userViewModel: UserViewModel by lazy { ViewModelProvider(this).get(UserViewModel::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_to_x)

        // Starts with a placeholder conversation whose id is "default" until a row is confirmed.
        imChatViewModel.currentConversation.value = ViewConversation().apply { id = "default" }

        toolbar.setNavigationIcon(drawableOf(R.drawable.svg_back_dark))
        toolbar.setNavigationOnClickListener { finish() }
        // Only coterie mode pages, so only it attaches the base class scroll listener.
        val loadMore = !toChat
        if (loadMore) {
            ryv.addOnScrollListener(loadMoreListener)
        }

        adapter.e()
        // The extra map passes isChat as true unless a chat itself is being shared.
        adapter.a(com.werb.library.link.RegisterItem(R.layout.layout_im_share_content, ConversationViewHolder::class.java, conversationClickListener, mapOf("isChat" to (shareChat == null))))
        adapter.a(com.werb.library.link.RegisterItem(R.layout.layout_im_share_coterie, CoterieViewHolder::class.java, coterieClickListener))
        adapter.a(ryv)
        toChatMode = toChat

        if (toChatMode) {
            if (shareTopic != null) {
                midTitle.text = stringOf(R.string.share_send_topic_to_chat)
            } else {
                midTitle.text = stringOf(R.string.share_send_to_chat)
            }
            requestChatList()
        } else {
            midTitle.text = stringOf(R.string.share_send_to_coterie)
            loadCoteries()
        }
        // Loading stays visible until an observer or callback hides it, or until the timeout
        // posted by requestChatList or loadCoteries fires.
        showLoading(true, false)

        midTitle.setTextColor(colorOf(R.color.colorTitleTextLevel1))

        appbar.setBackgroundColor(colorOf(R.color.color_FFFFFF))



        // Rebuilds the conversation rows on every cache change, keyed by coterie id. In coterie
        // mode the change is ignored.
        chatListViewModel.cacheInfo.observe(this, Observer { map ->
            if (!toChatMode) return@Observer

            adapter.c()
            // An empty cache, a coterie with no entry and an empty merge all end in the same Empty
            // placeholder.
            if (map.isEmpty()) {
                adapter.b(Empty(R.drawable.icon_empty_chat, toolbar.context.stringOf(R.string.empty_chat)))
            } else {
                // The filter coterie is the first identifier found across the payloads, in an
                // order that differs from the click dispatch.
                var coterieId: String? = shareChat?.circleIdentifier
                        ?: sharedPunch?.identifier
                        ?: shareVip?.circle?.identifier
                        ?: shareTopic?.circle?.identifier
                        ?: shareVote?.circleIdentifier
                        ?: shareLive?.circleIdentifier
                        ?: shareCourse?.identifier
                        ?: shareGoods?.circleIdentifier
                // In debug builds a missing or empty id falls back to a fixed identifier.
                if (LogUtils.isDebugMode() && coterieId.isNullOrEmpty()) {
                    coterieId = "sBAKAgj"
                }
                // With an id, only that coterie's conversations are listed. Without one, every
                // coterie's conversations are merged.
                if (coterieId != null) {
                    val conversations = map[coterieId]?.conversations
                    if (conversations != null) {
                        val list = ArrayList<ViewConversation>().apply { addAll(conversations) }
                        // Both passes sort in descending order, and sortWith is stable, so the
                        // second pass groups by top while keeping the newest first inside each
                        // group. Example: A has the greater top and timestamp 1, B has 9 and C has
                        // 5. The timestamp pass gives B, C, A, and the top pass then gives A, B,
                        // C.
                        if (list.size > 1) list.sortWith(TimestampComparator())
                        if (list.size > 1) list.sortWith(TopComparator())
                        adapter.b(list)
                    } else adapter.b(Empty(R.drawable.icon_empty_chat, toolbar.context.stringOf(R.string.empty_chat)))
                } else {
                    val list = ArrayList<ViewConversation>()
                    // The list is re-sorted after each coterie's conversations are appended, so
                    // the final order covers all of them.
                    map.forEach { (_, cacheInfo) ->
                        list.addAll(cacheInfo.conversations)
                        if (list.size > 1) list.sortWith(TimestampComparator())
                        if (list.size > 1) list.sortWith(TopComparator())
                    }
                    if (list.isEmpty()) adapter.b(Empty(R.drawable.icon_empty_chat, toolbar.context.stringOf(R.string.empty_chat)))
                    else adapter.b(list)
                }
            }
            showLoading(false)
        })

        // A showSave change only hides the loading indicator.
        imChatViewModel.showSave.observe(this, Observer {
            showLoading(false)
        })
        // A showDownload change runs the topic and vote reporting below, which also closes this
        // screen.
        imChatViewModel.showDownload.observe(this, SharedTopicObserver())
        // Each currentSessionId value is shown directly as a toast.
        imChatViewModel.currentSessionId.observe(this, Observer {
            ToastUtils.show(this, it)
        })
    }


    /**
     * code51 is used only by forwardToChat. When the chat screen returns OK, this screen also
     * returns OK and closes; any other result leaves it open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RequestCodes.code51 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }


    /**
     * Missing images, files or text become empty lists and an empty string.
     */
    private fun openEditor(coterie: Coterie) {
        NewEditorActivity.launchWithAttachments(this, coterie, loadImages
                ?: ArrayList(), loadFiles
                ?: ArrayList(), loadText ?: "")
    }

    /**
     * Hands the text, the image list when present and the tapped conversation to ImChatActivity,
     * with showInputKey false. It then waits for the result under code51.
     */
    private fun forwardToChat(position: Int) {
        // Throws if the tapped row is not a ViewConversation, which holds for every conversation
        // handler below.
        val conversation = adapter.a()[position] as ViewConversation
        val intentChatActivity = Intent(this, ImChatActivity::class.java)
        intentChatActivity.putExtra(IntentKeys.fromShareKey, true)
        intentChatActivity.putExtra(IntentKeys.isTextKey, isText)
        intentChatActivity.putExtra(IntentKeys.loadTextKey, loadText)
        loadImages?.let { intentChatActivity.putExtra(IntentKeys.loadImagesKey, it) }
        intentChatActivity.putExtra(IntentKeys.conversationKey, conversation)
        intentChatActivity.putExtra(IntentKeys.showInputKey, false)
        startActivityForResult(intentChatActivity, RequestCodes.code51)
        overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_not_change)
    }

    /**
     * Asks for confirmation, then sends the shared group chat as a custom message to the tapped
     * conversation.
     */
    private fun shareChatToIm(position: Int) {
        val conversation = adapter.a()[position] as ViewConversation
        // C2C conversations show the peer's display name. Others use cName, which must be non-null
        // here.
        val title = if (conversation.type == NimTeamExt.TeamType.C2C.get()) conversation.c2.displayName() else conversation.cName!!
        val dialog = AskDialog.newInstance()
        dialog.title(stringOf(R.string.s_share_ask_title))
        dialog.content(title)
        dialog.positive {
            // The send runs 200 ms after confirmation on this thread's looper. The conversation is
            // set in the view model before the message is handed over.
            Handler().postDelayed({
                showLoading(true, false)
                //选择会话
                imChatViewModel.currentConversation.value = conversation
                imChatViewModel.sendAttachment(ImSharedChatMessage(CustomMessageType.sharedPublicGroupChat, shareChat))
            }, 200)
        }
        dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
    }

    /**
     * A muted conversation gets a toast naming its identifier and no dialog. Otherwise the same
     * confirm-then-send path as shareChatToIm runs with a topic message.
     */
    private fun shareTopicToIm(position: Int) {
        val conversation = adapter.a()[position] as ViewConversation
        if (conversation.isMute) {
            ToastUtils.show(this, formatWith(stringOf(R.string.im_close_chat), conversation.identifier))
            return
        }
        val title = if (conversation.type == NimTeamExt.TeamType.C2C.get()) conversation.c2.displayName() else conversation.cName!!
        val dialog = AskDialog.newInstance()
        dialog.title(stringOf(R.string.s_share_ask_title))
        dialog.content(title)
        dialog.positive {
            Handler().postDelayed({
                showLoading(true, false)
                imChatViewModel.currentConversation.value = conversation
                imChatViewModel.retryAttachment(ImSharedTopicMessage(CustomMessageType.sharedTopic, shareTopic))
            }, 200)
        }
        dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
    }

    /**
     * Same mute guard and dialog as shareTopicToIm, wrapping the vote instead.
     */
    private fun shareVoteToIm(position: Int) {
        val conversation = adapter.a()[position] as ViewConversation
        if (conversation.isMute) {
            ToastUtils.show(this, formatWith(stringOf(R.string.im_close_chat), conversation.identifier))
            return
        }
        val title = if (conversation.type == NimTeamExt.TeamType.C2C.get()) conversation.c2.displayName() else conversation.cName!!
        val dialog = AskDialog.newInstance()
        dialog.title(stringOf(R.string.s_share_ask_title))
        dialog.content(title)
        dialog.positive {
            Handler().postDelayed({
                showLoading(true, false)
                imChatViewModel.currentConversation.value = conversation
                imChatViewModel.downloadAttachment(ImVoteMessage(CustomMessageType.vote, shareVote))
            }, 200)
        }
        dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
    }

    /**
     * Same guard and dialog, wrapping the live message.
     */
    private fun shareLiveToIm(position: Int) {
        val conversation = adapter.a()[position] as ViewConversation
        if (conversation.isMute) {
            ToastUtils.show(this, formatWith(stringOf(R.string.im_close_chat), conversation.identifier))
            return
        }
        val title = if (conversation.type == NimTeamExt.TeamType.C2C.get()) conversation.c2.displayName() else conversation.cName!!
        val dialog = AskDialog.newInstance()
        dialog.title(stringOf(R.string.s_share_ask_title))
        dialog.content(title)
        dialog.positive {
            Handler().postDelayed({
                showLoading(true, false)
                imChatViewModel.currentConversation.value = conversation
                imChatViewModel.cancelAttachment(ImLiveMessage(CustomMessageType.live, shareLive))
            }, 200)
        }
        dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
    }

    /**
     * Same guard and dialog, wrapping the course message.
     */
    private fun shareCourseToIm(position: Int) {
        val conversation = adapter.a()[position] as ViewConversation
        if (conversation.isMute) {
            ToastUtils.show(this, formatWith(stringOf(R.string.im_close_chat), conversation.identifier))
            return
        }
        val title = if (conversation.type == NimTeamExt.TeamType.C2C.get()) conversation.c2.displayName() else conversation.cName!!
        val dialog = AskDialog.newInstance()
        dialog.title(stringOf(R.string.s_share_ask_title))
        dialog.content(title)
        dialog.positive {
            Handler().postDelayed({
                showLoading(true, false)
                imChatViewModel.currentConversation.value = conversation
                imChatViewModel.saveAttachment(ImCourseMessage(CustomMessageType.course, shareCourse))
            }, 200)
        }
        dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
    }

    /**
     * Same guard and dialog, wrapping the goods message.
     */
    private fun shareGoodsToIm(position: Int) {
        val conversation = adapter.a()[position] as ViewConversation
        if (conversation.isMute) {
            ToastUtils.show(this, formatWith(stringOf(R.string.im_close_chat), conversation.identifier))
            return
        }
        val title = if (conversation.type == NimTeamExt.TeamType.C2C.get()) conversation.c2.displayName() else conversation.cName!!
        val dialog = AskDialog.newInstance()
        dialog.title(stringOf(R.string.s_share_ask_title))
        dialog.content(title)
        dialog.positive {
            Handler().postDelayed({
                showLoading(true, false)
                imChatViewModel.currentConversation.value = conversation
                imChatViewModel.openAttachment(ImGoodsMessage(CustomMessageType.goods, shareGoods))
            }, 200)
        }
        dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
    }

    /**
     * Same guard and dialog, but the confirm action is a ShareImageDialogAction. It waits inside
     * lifecycleScope rather than a Handler and sends the image path as text.
     */
    private fun shareImageToIm(position: Int) {
        val conversation = adapter.a()[position] as ViewConversation
        if (conversation.isMute) {
            ToastUtils.show(this, formatWith(stringOf(R.string.im_close_chat), conversation.identifier))
            return
        }
        val title = if (conversation.type == NimTeamExt.TeamType.C2C.get()) conversation.c2.displayName() else conversation.cName!!
        val dialog = AskDialog.newInstance()
        dialog.title(stringOf(R.string.s_share_ask_title))
        dialog.content(title)
        dialog.positive(action = ShareImageDialogAction(this, title, conversation))
        dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
    }

    /**
     * Same guard and dialog for a VIP card. It logs the position and, on confirm, the conversation
     * type and the card's circle.
     */
    private fun shareVipToIm(position: Int) {
        LogUtils.log("shareVipToIm position = $position")
        val conversation = adapter.a()[position] as ViewConversation
        if (conversation.isMute) {
            ToastUtils.show(this, formatWith(stringOf(R.string.im_close_chat), conversation.identifier))
            return
        }
        val title = if (conversation.type == NimTeamExt.TeamType.C2C.get()) conversation.c2.displayName() else conversation.cName!!
        val dialog = AskDialog.newInstance()
        dialog.title(stringOf(R.string.s_share_ask_title))
        dialog.content(title)
        dialog.positive {
            Handler().postDelayed({
                showLoading(true, false)
                val msg = ImVipCardMessage(CustomMessageType.vipCard, shareVip)
                LogUtils.log("con.type = ${conversation.type} msg = ${msg.vipCard?.circle}")
                imChatViewModel.currentConversation.value = conversation
                imChatViewModel.revokeAttachment(msg)
            }, 200)
        }
        dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
    }

    /**
     * Every close path, including back navigation, result forwarding and topic reporting, plays
     * this exit animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    /**
     * Fetches only when logged in and no refresh is already running. The 15-second timer hides
     * loading even if no cache update arrives.
     */
    private fun requestChatList() {
        if (AuthManager.isLoggedIn() && chatListViewModel.refreshing.value != true) {
            chatListViewModel.fetchAll()
        }
        toolbar.postDelayed({
            showLoading(false)
        }, 15 * 1000)
    }

    /**
     * Requests the page named by pageIndex and drops blocked spaces. pageIndex advances only when
     * spaces came back, so an empty page is asked for again next time. For example, page 2
     * returning 10 spaces makes the next request page 3. The 5-second timer hides loading
     * regardless of the response.
     */
    private fun loadCoteries() {
        userViewModel.loadSpaceList(pageIndex.toString()) { response: SpaceListResponse ->
            showLoading(false)
            adapter.b(response.spaces.filter { !it.blocked })
            if (response.spaces.isNotEmpty()) ++pageIndex
            isLoading = false
        }

        toolbar.postDelayed({
            showLoading(false)
        }, 5 * 1000)
    }

    /**
     * Delivered on the main thread for each LoginState event, and refetches the chat list only in
     * chat mode.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun nimLoginEvent(event: LoginState) {
        if (!toChatMode) return
        Log.d("MyEventBus", this.javaClass.name + " NImLoginEvent " + event)
        chatListViewModel.fetchAll()
    }

    /**
     * A footer tap loads the next coterie page, and only in coterie mode.
     */
    override fun onFooterClick() {
        if (!toChat) {
            isLoading = true
            loadCoteries()
        }
    }


    /**
     * Rows that are not a Coterie are ignored. For a coterie, the editor opens only from
     * enterCoterie's callback, with that coterie and the intent's attachments.
     */
    inner class CoterieClickListener : com.werb.library.action.MoreClickListener() {

        override fun onItemClick(view: View, position: Int) {
            super.onItemClick(view, position)
            (adapter.a()[position] as? Coterie)?.apply {
                this@ShareToXActivity.coterieViewModel.enterCoterie(identifier) {
                    openEditor(this)
                }
            }
        }
    }

    /**
     * Orders by timestamp, newest first. Both comparators cast to ViewConversation, so they suit
     * only lists of that type.
     */
    class TimestampComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int = (o2 as ViewConversation).timestamp.compareTo((o1 as ViewConversation).timestamp)
    }

    /**
     * Orders by top, with the greater value first.
     */
    class TopComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int = (o2 as ViewConversation).top.compareTo((o1 as ViewConversation).top)
    }

    /**
     * Reports a topic or vote share to the server after this screen closes. The Boolean value
     * itself is never read.
     */
    inner class SharedTopicObserver : Observer<Boolean> {
        override fun onChanged(shared: Boolean?) {
            val topic = shareTopic
            // Falls back to an empty circle id when neither a topic nor a vote is shared.
            val circleId = topic?.circle?.identifier ?: shareVote?.circleIdentifier ?: ""
            val request = topic?.let {
                // A check-in note topic is reported with reshareTopicNote and any other topic with
                // shareTopicNote. A vote uses shareTopicNote with its own ids. With neither
                // payload there is no request.
                if (it.topic.topic_type == TopicType.CHECK_IN_NOTE.type) {
                    TopicRequest.reshareTopicNote(it.circle.identifier, it.topic.id)
                } else {
                    TopicRequest.shareTopicNote(it.circle.identifier, it.topic.id)
                }
            } ?: shareVote?.let {
                TopicRequest.shareTopicNote(it.circleIdentifier, it.topicID)
            }

            // The screen closes first. 150 ms later the success toast shows and the request is
            // subscribed.
            finish()
            Handler().postDelayed({
                ToastUtils.show(this@ShareToXActivity, getStringRes(R.string.s_shared_success))
                request?.compose(handleResponse())?.compose(requestTransform(showErrorToast = true, showLoading = false))?.subscribe({
                    // When the response carries a toast, the experience and level dialog waits for
                    // NewToast's animation plus display time. It then appears on whichever
                    // AppCompatActivity is on top, since this one has already finished.
                    it.toast?.let {
                        Handler(Looper.getMainLooper()).postDelayed({
                            MyApp.instance.topActivity.get()?.let { topActivity ->
                                if (topActivity is AppCompatActivity) {
                                    topActivity.showExpAndLevelDialog(circleId, it)
                                }
                            }
                        }, NewToast.animationDuration + NewToast.displayDuration)
                    }

                }, { })
            }, 150)
        }
    }
}
