/*
 * Shows the message list for the selected coterie, using activity-scoped view models so it shares
 * that selection and the conversation cache with the host activity. onViewCreated calls setupViews
 * to wire the list, pull-to-refresh and two navigation buttons. It then observes the cached
 * conversation map, coterie switches and unread updates. onResume starts a chat login when needed
 * and reloads conversations for the current coterie identifier. An event-bus subscriber finds a
 * cached conversation by id and opens it through TeamSessionManager, whose callback decides
 * whether a permission request must come first.
 */
package com.renrorel.coterie.ui.im

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.CoterieViewModel
import com.renrorel.coterie.R
import com.renrorel.coterie.common.event.Register
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.removeDatas
import com.renrorel.coterie.im.presentation.business.AuthManager
import com.renrorel.coterie.im.presentation.business.SessionListener
import com.renrorel.coterie.im.presentation.business.TeamSessionManager
import com.renrorel.coterie.im.presentation.model.ChatConversationItem
import com.renrorel.coterie.im.presentation.model.ChatMember
import com.renrorel.coterie.im.presentation.model.NimTeamExt
import com.renrorel.coterie.im.presentation.model.ViewConversation
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Empty
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.PermissionViewModel
import com.renrorel.coterie.ui.home.coterie.notices.NoticeConversationUtils
import com.renrorel.coterie.ui.home.coterie.notices.NotificationConversation
import com.renrorel.coterie.ui.home.coterie.notices.NotificationConversationType
import com.renrorel.coterie.ui.im.event.ValueHolder
import com.renrorel.coterie.ui.im.viewmodel.repository.ChatListEvent
import com.renrorel.coterie.ui.im.viewmodel.repository.ImNotificationRepository
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.RecyclerTouchBlocker
import com.renrorel.coterie.widget.card.NotificationConversationViewHolder
import com.renrorel.coterie.widget.card.NotificationHolder
import com.werb.library.MoreAdapter
import com.werb.library.link.MultiLink
import com.werb.library.link.RegisterItem
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ImFragment : AppBaseFragment() {

    companion object {

    }

    /**
     * Scoped to the activity, so the selected coterie here is the same one other fragments of that
     * activity read and write.
     */
    private val newHomeViewModel by lazy {
        ViewModelProvider(requireActivity()).get(CoterieViewModel::class.java)
    }

    /**
     * Also activity-scoped, so its cached conversations outlive this fragment's view and are still
     * present when the view is recreated.
     */
    private val chatListViewModel by lazy {
        ViewModelProvider(requireActivity()).get(ImSessionViewModel::class.java)
    }

    /**
     * Scoped to this fragment and built through its own Factory, unlike the two activity-scoped
     * models above.
     */
    private val permissionVM by lazy {
        ViewModelProviders.of(this, PermissionViewModel.Factory())
            .get(PermissionViewModel::class.java)
    }

    /**
     * Created once per fragment instance but attached to each new RecyclerView in setupViews, so
     * its list can hold items from before a view recreation.
     */
    private val recyclerAdapter = MoreAdapter()

    private val itemTouchListener = RecyclerTouchBlocker()

    /**
     * Last coterie this fragment has seen; it stays null until the first coterieLiveData emission
     * and is compared with each later emission to detect a switch.
     */
    var coterie: Coterie? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_im, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        // Rebuilds the list from the cache entry of the current coterie; if no coterie is selected
        // yet, the emission is ignored.
        chatListViewModel.cacheInfo.observe(viewLifecycleOwner, Observer {
            LogUtils.log("currentNotificationConversations", "ImFragment currentNotificationConversations observe")
            // A coterie with no cache entry gets an empty mutable list, which takes the
            // empty-state branch below.
            newHomeViewModel.coterieLiveData.value?.let { coterie ->
                val notificationConversation = it[coterie.identifier]?.let(NoticeConversationUtils::toConversations)
                    ?: mutableListOf()
                LogUtils.log(
                    "currentNotificationConversations",
                    " adapter=${recyclerAdapter.list === notificationConversation}"
                )
                LogUtils.log("pianrong", "${notificationConversation.size}")
                // Existing Empty placeholders are removed first so that repeated emissions never
                // stack more than one placeholder.
                val emptyData = recyclerAdapter.list.filterIsInstance<Empty>()
                recyclerAdapter.removeDatas(emptyData.toMutableList())
                // Example: an entry that converts to zero conversations ends with one Empty item
                // showing the empty-chat icon; if the fragment has no context at that moment, its
                // text is null.
                if (notificationConversation.isNullOrEmpty()) {
                    recyclerAdapter.a(
                        0,
                        notificationConversation,
                        ChatConversationItem::class.java
                    )
                    val emptyItem = Empty(
                        R.drawable.icon_empty_chat,
                        getContext()?.getStringRes(R.string.empty_chat)
                    )
                    recyclerAdapter.b(emptyItem)
                } else {
                    recyclerAdapter.a(
                        0,
                        notificationConversation,
                        ChatConversationItem::class.java
                    )
                }
                // Runs only after the adapter has been filled from this coterie's entry.
                chatListViewModel.clearSession(coterie.identifier)
                LogUtils.log(
                    "currentNotificationConversations",
                    "ImFragment currentNotificationConversations observe finished"
                )
            }
        })

        // When a known coterie changes to a different identifier, including to null, the list is
        // emptied and a repost of all conversation maps is requested so the cache observer refills
        // it. On the first emission only the field is set, and the repost is requested only if the
        // cache already holds a value.
        newHomeViewModel.coterieLiveData.observe(viewLifecycleOwner, Observer { newCoterie ->
            coterie?.let {
                if (it.identifier != newCoterie?.identifier) {
                    ImNotificationRepository.postEvent(
                        ChatListEvent.RePostAllConversationMap,
                        true
                    )
                    coterie = newCoterie
                    recyclerAdapter.list.clear()
                    recyclerAdapter.notifyDataSetChanged()
                }
            } ?: run {
                coterie = newCoterie
                if (chatListViewModel.cacheInfo.value != null) {
                    ImNotificationRepository.postEvent(
                        ChatListEvent.RePostAllConversationMap,
                        true
                    )
                }
            }
        })

        // Every hasUnread emission ends the refresh spinner, whatever its value.
        chatListViewModel.hasUnread.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
        })

    }

    override fun onResume() {
        super.onResume()
        LogUtils.log("ImFragment", "onResume nimLogin=${AuthManager.isLoggedIn()}")
        // Login is started without waiting for it; the conversation reload below runs at once,
        // whatever the login outcome.
        if (!AuthManager.isLoggedIn()) {
            LogUtils.log("NimLoginBusiness", "try login start")
            AuthManager.login(
                {
                    LogUtils.log("NimLoginBusiness", "try login succeed")
                }
            )
        }
        // With no selected coterie nothing is loaded on resume.
        newHomeViewModel.coterieLiveData.value?.identifier?.let {
            chatListViewModel.loadConversation(it)
        }
    }

    private fun setupViews() {
        requireView().findViewById<EmojiAppCompatTextView>(R.id.titleText).text =
            getStringRes(R.string.home_message)

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // The cast throws if the RecyclerView's animator is not a SimpleItemAnimator; turning off
        // change animations keeps rows from flashing when updated in place.
        val animator: SimpleItemAnimator = recyclerView.itemAnimator as SimpleItemAnimator
        animator.supportsChangeAnimations = false
        animator.changeDuration = 0L

        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).setColorScheme(R.color.color_00D99D)
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener {
            // A refreshing value of null counts as not refreshing, so fetchAll runs.
            if (AuthManager.isLoggedIn() && chatListViewModel.refreshing.value != true) {
                chatListViewModel.fetchAll()
            }
            // With no coterie nothing loads and no hasUnread emission will follow, so the spinner
            // is stopped here directly.
            newHomeViewModel.coterieLiveData.value?.identifier?.let {
                chatListViewModel.loadConversation(it)
            } ?: run {
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
            }
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .addOnScrollListener(loadMoreListener)

        recyclerAdapter.e()
        // The row layout for each item is chosen by NotificationItemFactory.
        recyclerAdapter.multiRegister(NotificationItemFactory())
        recyclerAdapter.attachTo(requireView().findViewById<RecyclerView>(R.id.recyclerView))

        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .addOnItemTouchListener(itemTouchListener)

        requireView().findViewById<AppCompatImageView>(R.id.exploreGChat).setOnClickListener {
            val currentCoterie = newHomeViewModel.coterieLiveData.value
            // A blocked coterie shows a toast and stays on this screen; otherwise the navigation
            // bundle carries exploreChat under the key witch and the coterie identifier, or an
            // empty string when none is selected.
            if (currentCoterie?.blocked == true) {
                ToastUtils.show(getStringRes(R.string.try_after_unblocked))
                return@setOnClickListener
            } else {
                val bundle = Bundle()
                bundle.putString("witch", "exploreChat")
                bundle.putString("identifier", currentCoterie?.identifier ?: "")

                findNavController().navigate(R.id.toImNav, bundle)
            }
        }

        // Unlike the explore button, this one has no blocked check.
        requireView().findViewById<AppCompatImageView>(R.id.createGChat).setOnClickListener {
            val currentCoterie = newHomeViewModel.coterieLiveData.value

            val bundle = Bundle()
            bundle.putString("witch", "CreateChat")
            bundle.putString("identifier", currentCoterie?.identifier ?: "")

            findNavController().navigate(R.id.toImNav, bundle)
        }
    }

    override fun onDestroyView() {
        LogUtils.log("onDestroyView", "ImFragment , onDestroyView")
        // The adapter is a fragment field that outlives the view, so it is detached from the
        // RecyclerView before the view is destroyed.
        view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter = null
        super.onDestroyView()
    }

    /**
     * The member lookup is asynchronous through the listener; the chat opens only when
     * ConversationOpener.dispatch is called.
     */
    private fun openConversation(cid: String, item: ViewConversation) {
        TeamSessionManager.fetchMemberModel(
            item.id,
            item.c2.accountId,
            ConversationOpener(item, cid)
        )
    }

    /**
     * Declared inner so that dispatch can reach the fragment's permissionVM and activity.
     */
    inner class ConversationOpener(
        private val item: ViewConversation,
        private val cid: String
    ) : SessionListener {

        /**
         * Example: in a one-to-one chat where neither my role in coterie cid nor c1's role is
         * admin or co_admin, createAuth is false, so the chat opens only inside the permission
         * request's callback. Group chats always open directly.
         */
        override fun dispatch(c1: ChatMember?) {
            // Only one-to-one chats need admin rights or the private chat permission
            val createAuth =
                if (item.type == NimTeamExt.TeamType.C2C.get()) {
                    // If the coterie is not in CoterieStore, or c1 is null, those checks are false
                    // rather than throwing.
                    CoterieStore.getCoterie(cid)?.me?.role == UserRole.admin
                        || CoterieStore.getCoterie(cid)?.me?.role == UserRole.co_admin
                        || c1?.role == UserRole.admin
                        || c1?.role == UserRole.co_admin
                } else {
                    true
                }
            if (createAuth) {
                ImChatActivity.start(activity, item)
            } else {
                permissionVM.requestAuthorization(
                    cid,
                    permission = Permissions.create_private_chat.name
                ) {
                    ImChatActivity.start(activity, item)
                }
            }
        }
    }


    /**
     * An item whose type equals the NOTIFICATION name gets the notification layout; every other
     * type string, unknown ones included, gets the content layout.
     */
    class NotificationItemFactory : MultiLink<NotificationConversation>() {

        override fun link(data: NotificationConversation): RegisterItem {
            return if (data.type == NotificationConversationType.NOTIFICATION.name) {
                RegisterItem(
                    R.layout.layout_im_notification,
                    NotificationHolder::class.java
                )
            } else {
                RegisterItem(
                    R.layout.layout_im_content,
                    NotificationConversationViewHolder::class.java
                )
            }
        }
    }

    override fun getRegister(): Register? {
        return Register.CD
    }

    /**
     * Runs on the main thread. event.value is matched against conversation ids in the current
     * coterie's cache entry, and the first match is opened. With no coterie, no cache entry or no
     * match, nothing happens.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun enterChat(event: ValueHolder) {
        LogUtils.log("准备进入 群聊。。。。。。 id = ${event.value}")
        val currentCoterie = newHomeViewModel.coterieLiveData.value

        chatListViewModel.cacheInfo.value?.get(currentCoterie?.identifier)?.conversations?.find { chartItem ->
            chartItem.id == event.value
        }?.let {
            openConversation(currentCoterie?.identifier ?: "", it)
        }
    }

}
