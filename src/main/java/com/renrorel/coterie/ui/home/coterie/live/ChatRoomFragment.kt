/*
 * Shows the live room's chat list and input bar, styling both according to whether
 * chatRoomViewModel reports a PPT, and reacts to data from two activity-scoped ViewModels. The
 * LiveViewModel2 observers keep liveResponse current, and SendInputClickListener reads that
 * object, together with chatRoomViewModel, to decide whether the viewer may send. The
 * forbidden-words list either mutes the current member or, for admins and guests, fills
 * bannedUserIds, which later picks the ban or unban entry in the nickname menu. Scrolling sets the
 * userScrolledUp flag, and each incoming message reads it to choose between auto-scrolling to the
 * end and showing tvNewMessageTips.
 */
package com.renrorel.coterie.ui.home.coterie.live

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as colorCompat
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.extension.drawableOf as drawableCompat
import com.renrorel.coterie.extension.roundedDrawable as gradientDrawable
import com.renrorel.coterie.extension.colorOf as resColor
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.extension.roundedDrawable as roundRectDrawable
import com.renrorel.coterie.extension.setVisible as visible
import com.renrorel.coterie.extension.visible
import com.renrorel.coterie.extension.withAlpha
import com.renrorel.coterie.model.Menu
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.home.coterie.live.data.AccessLiveResponse
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.card.MenuViewHolder
import com.renrorel.coterie.widget.dialog.ListDialog
import com.werb.library.MoreAdapter
import kotlinx.android.synthetic.main.fragment_chat_room.*
import java.util.HashSet

class ChatRoomFragment : AppBaseFragment() {

    /**
     * Scoped to the activity, so it is shared with the other screens of the live room; it is
     * internal so SendInputClickListener can send through it.
     */
    internal val chatRoomViewModel by lazy { ViewModelProvider(requireActivity()).get(ChatRoomViewModel::class.java) }

    private val liveViewModel by lazy { ViewModelProvider(requireActivity()).get(LiveViewModel2::class.java) }

    /**
     * Null until liveAccess first emits; its isForbidden and liveStatus fields are then changed in
     * place by later observers, and send clicks read them.
     */
    internal var liveResponse: AccessLiveResponse? = null

    /**
     * True after any upward scroll; it is cleared only by tapping tvNewMessageTips or by scrolling
     * down to the last item while the tips are showing.
     */
    private var userScrolledUp = false

    companion object {
        @JvmStatic
        fun newInstance()= ChatRoomFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_chat_room, container, false)

    private val adapter = MoreAdapter()
    /**
     * Filled only when the viewer is an admin or guest; a sender's presence here makes the
     * nickname menu offer unban instead of ban.
     */
    private val bannedUserIds = HashSet<String>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        llEdit.setOnClickListener(sendClickListener)
        goEmoji.setOnClickListener(sendClickListener)
        // Every styling choice below branches on havePPT(): a PPT layout gets a grey bar, a fading
        // top gradient and unclipped padding, and other layouts get a dark bar.
        activity?.let { activity ->
            if (chatRoomViewModel.havePPT()) {
                llSend.background = ColorDrawable(activity.colorCompat(R.color.colorWindowGreyBg))
                // 76.5.toInt() truncates to 76, so the gradient runs from opaque colorWindowBg to
                // the same colour at that alpha.
                viewChatTop.background = activity.gradientDrawable(0F,
                    intArrayOf(resColor(R.color.colorWindowBg), resColor(R.color.colorWindowBg).withAlpha(76.5.toInt())),
                    GradientDrawable.Orientation.TOP_BOTTOM)
                recyclerView.clipToPadding = false
            } else {
                llSend.background = activity.roundRectDrawable(0F, resColor(R.color.black_text_0))
                viewChatTop.background = ColorDrawable(resColor(R.color.black_text_0))
                recyclerView.clipToPadding = true
            }
            llEdit.background =  activity.roundRectDrawable(
                dp2px(90F), resColor(if (chatRoomViewModel.havePPT()) R.color.colorInputBg else R.color.color_000000_99))
            goSend.setImageDrawable(activity.drawableCompat(
                if (chatRoomViewModel.havePPT()) R.drawable.svg_live_chat_send_message else R.drawable.svg_live_chat_send_message_white
            ))
            goEmoji.setImageDrawable(activity.drawableCompat(
                if (chatRoomViewModel.havePPT()) R.drawable.svg_live_chat_emoji else R.drawable.svg_live_chat_emoji_white
            ))
        }
        val layoutManager = LinearLayoutManager(requireActivity())
        // Anchors a short message list to the bottom of the view, next to the input bar.
        layoutManager.stackFromEnd = true
        recyclerView.layoutManager = layoutManager
        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        recyclerView.addOnScrollListener(scrollListener)
        adapter.run {
            a(LiveJoinMessageViewHolder::class.java, null,
                mapOf("havePPT" to chatRoomViewModel.havePPT())
            )
            a(LiveChatMessageViewHolder::class.java, null,
                mapOf(
                    "ClickNick" to clickNickListener,
                    "havePPT" to chatRoomViewModel.havePPT(),
                    "identifier" to chatRoomViewModel.identifier()
                )
            )
            a(recyclerView)
        }

        tvNewMessageTips.setOnClickListener {
            tvNewMessageTips.visible(false)
            userScrolledUp = false  // 点击后重置标志
            recyclerView.smoothScrollToPosition(adapter.itemCount)
        }

        // Replaces the whole response object on each emission, which drops any isForbidden value
        // set earlier.
        liveViewModel.liveAccess.observe(viewLifecycleOwner) {
            liveResponse = it
        }

        // Takes effect only after liveAccess has delivered a response; an earlier emission is
        // dropped.
        liveViewModel.callAccess.observe(viewLifecycleOwner) {
            liveResponse?.liveStatus = it.liveStatus
        }

        chatRoomViewModel.forbiddenWordsUserList().observe(viewLifecycleOwner) { forbiddenedWordsUserList ->
            liveResponse?.let listener@{ response ->
                val user = AccountStore.user ?: return@listener
                // Members see only their own mute state change, while admins and guests track
                // everyone's; any other role is ignored.
                when (response.role) {
                    "member" -> {
                        // If the user appears more than once, lastOrNull keeps the final entry; if
                        // the user is not in the list, no toast is shown.
                        val member = forbiddenedWordsUserList.filter { member -> member.userId == user.id }.lastOrNull()
                            ?: return@listener
                        response.isForbidden = member.isForbidden
                        if (response.isForbidden) {
                            ToastUtils.show(resString(R.string.im_shut_up))
                        } else {
                            ToastUtils.show(resString(R.string.im_shut_up_relieve))
                        }
                    }
                    "admin", "guest" -> {
                        // Mirrors every entry into the set, so a user who is listed again with
                        // isForbidden false is unbanned locally.
                        for (member in forbiddenedWordsUserList) {
                            if (member.isForbidden) {
                                bannedUserIds.add(member.userId)
                            } else {
                                bannedUserIds.remove(member.userId)
                            }
                        }
                    }
                    else -> {
                        // ignore
                    }
                }
            }
        }

        chatRoomViewModel.messages().observe(viewLifecycleOwner) {
            adapter.a(0, it, MessageDiffCallback::class.java)
        }

        chatRoomViewModel.sendContent().observe(viewLifecycleOwner) { message ->
            message?.let { text ->
                tvSendContent.text = text
            }
        }
        // While the user reads older messages, a true value shows the tips instead of moving the
        // list; otherwise the list scrolls to the end whatever the value is.
        chatRoomViewModel.receiveNewMessage().observe(viewLifecycleOwner) { receiveNewMeesage ->
                if (userScrolledUp) {
                    if (receiveNewMeesage) {
                        tvNewMessageTips.visible(true)
                    }
                } else {
                    recyclerView.smoothScrollToPosition(adapter.itemCount)

                }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The listener is a fragment field and outlives the view, so it is detached here, before
        // the next onViewCreated adds it again.
        recyclerView.removeOnScrollListener(scrollListener)
    }

    /**
     * Shared by llEdit and goEmoji; it uses the tapped view's id to decide whether the emoji panel
     * opens.
     */
    private val sendClickListener = SendInputClickListener(this)

    /**
     * Clicks on the viewer's own messages do nothing, and only admins and guests get the
     * management dialog.
     */
    private val clickNickListener = fun (message: TimLiveMessage){
        if (message.self) return
        liveResponse?.let {
            when (it.role) {
                "admin", "guest" -> {
                    val dialog = ListDialog.newInstance()
                    val manageListener = object : com.werb.library.action.MoreClickListener(){
                        override fun onItemClick(view: View, position: Int) {
                            // The dialog is dismissed before any action runs, so the "cancel"
                            // entry, which matches no branch, simply closes it.
                            dialog.dismiss()
                            val title = (view.tag as Menu).title
                            // The action is chosen by comparing the menu's title with the same
                            // string resources used to build the menu, so labels and branches stay
                            // in step.
                            when (title) {
                                resString(R.string.ban_user) -> {
                                    chatRoomViewModel.banUser(
                                        chatRoomViewModel.groupId(), message.sender, true
                                    )
                                }
                                resString(R.string.unban_user) -> {
                                    chatRoomViewModel.banUser(
                                        chatRoomViewModel.groupId(), message.sender, false
                                    )
                                }
                                resString(R.string.live_kick_out) -> {
                                    liveViewModel.kickOutUser(
                                        chatRoomViewModel.identifier(), chatRoomViewModel.groupId(), message.sender
                                    )
                                }
                                else -> {
                                }
                            }
                        }
                    }
                    dialog.menuAdapter().a(com.werb.library.link.RegisterItem(R.layout.layout_menu_feed, MenuViewHolder::class.java, manageListener))

                    dialog.menuAdapter().run {
                        dialog.setTitleText(String.format(resString(R.string.live_manage_user), message.nickname))
                        // For example, if the sender was muted in an earlier forbidden-words
                        // update seen here, the first entry is "unban"; otherwise it is "ban".
                        if (bannedUserIds.contains(message.sender)) {
                            b(Menu(resString(R.string.unban_user)))
                        } else {
                            b(Menu(resString(R.string.ban_user)))
                        }
                        b(Menu(resString(R.string.live_kick_out)))
                        dialog.setMenuAdapter(this)
                        b(Menu(resString(R.string.cancel)))
                    }
                    dialog.show(childFragmentManager, ListDialog::class.java.simpleName)
                }
                "member" -> {
                }
                else -> {
                }
            }
        }
    }

    /**
     * Negative dy means the content moved towards older messages.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            if (dy < 0) {
                userScrolledUp = true
            } else if (dy > 0){
                // With 20 messages, the tips hide once item 19 is fully visible; while the tips
                // are hidden, scrolling down leaves userScrolledUp set.
                if (tvNewMessageTips.visibility == View.VISIBLE
                    && layoutManager.findLastCompletelyVisibleItemPosition() == adapter.a().size - 1) {
                    tvNewMessageTips.visibility = View.GONE
                    userScrolledUp = false
                }
            }
        }
    }

}
