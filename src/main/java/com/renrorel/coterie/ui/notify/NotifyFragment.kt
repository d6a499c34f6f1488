/*
 * Shows one kind of notification, chosen by the navigation argument type, for the space whose
 * identifier the activity-scoped view model holds. reloadNotifications clears the paging cursor,
 * rereads the space and asks the view model for a page. The observers in onCreate then render that
 * page, stop the refresh spinner, update the empty placeholder and save the last messageId as the
 * next cursor. The uvw_team, mine, uvw_helper and notification_helper types read like a chat: each
 * page is reversed, time headers are added, and pull-to-refresh loads older pages. EventBus events
 * and hiding the fragment mark loaded items read.
 */
package com.renrorel.coterie.ui.notify

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.CoterieViewModel as NewHomeViewModel
import com.renrorel.coterie.NotificationViewModel as NotifyViewModel
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.common.event.Register
import com.renrorel.coterie.extension.DateUtils
import com.renrorel.coterie.extension.colorOf as colorRes
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.replaceStatusBarPaddingHeight
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.extension.stringOf as stringRes
import com.renrorel.coterie.im.presentation.dispatch.ReadNotificationParams
import com.renrorel.coterie.im.presentation.event.NewNoticeType
import com.renrorel.coterie.model.Empty
import com.renrorel.coterie.model.NewNotify
import com.renrorel.coterie.model.NewNotifyHelper
import com.renrorel.coterie.model.NotifyTime
import com.renrorel.coterie.model.PhotoPreViewBean
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.home.coterie.feed.PhotoPreviewActivity
import com.renrorel.coterie.ui.im.viewmodel.repository.ChatListEvent
import com.renrorel.coterie.ui.im.viewmodel.repository.ImNotificationRepository
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.card.NotifyCardHolder
import com.renrorel.coterie.widget.card.NotifyImageHolder
import com.renrorel.coterie.widget.card.NotifyTextHolder
import com.renrorel.coterie.widget.card.DeeplinkHandler
import com.renrorel.coterie.widget.card.SystemMessageViewHolder
import com.renrorel.coterie.widget.card.NewNotifyHolder
import com.renrorel.coterie.widget.RecyclerTouchBlocker
import com.renrorel.coterie.widget.diff.NewNotifyDiffCallback
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NotifyFragment : AppBaseFragment() {

    //是否可见
    private var visible = false
    /**
     * Created with the fragment rather than with its view, so setupRecyclerView attaches the same
     * adapter again each time a view is built.
     */
    private val adapter = com.werb.library.MoreAdapter()

    /**
     * Holds a NewNoticeType name and is compared against .name everywhere; a value that matches no
     * branch gets plain text cards, cursor paging and an empty title.
     */
    private var noticeType = ""

    /**
     * Stays empty for the mine type; fetchNotifications sends an empty value as null.
     */
    private var coterieId = ""

    // the messageId of the last item shown, the paging cursor; empty for a first page
    private var lastMessageId = ""

    private val args: NotifyFragmentArgs by navArgs()

    /**
     * Scoped to the activity, so the current space is shared with the home screen.
     */
    private val newHomeViewModel: NewHomeViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(NewHomeViewModel::class.java)
    }

    private val notifyViewModel: NotifyViewModel by lazy {
        ViewModelProviders.of(this).get(NotifyViewModel::class.java)
    }

    /**
     * The observers use the fragment itself as owner, so they outlive any one view; most view
     * lookups inside them go through view?.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //这里目前所有的notice都是通过NewNoticeType的类型来传递的
        noticeType = args.type

        loadCoterieId()

        notifyViewModel.notificationLiveData.observe(this, Observer { response ->
            // set if can loadMore
            loadMoreEnabled = !response.notifications.isNullOrEmpty()

            response.notifications?.let { items ->
                showNotifications(items)

                updateEmptyState()
                view?.findViewById<SwipeRefreshLayout>(ViewIds.refresh)?.isRefreshing = false
                refreshEnabled = false

                // Set after showNotifications, which needs the cursor of the request that produced
                // this page to tell a first page from a later one. An empty page resets the cursor
                // to empty.
                val messageId = items.lastOrNull()?.messageId.orEmpty()
                lastMessageId = messageId
            }

            // A non-empty producer name replaces the title set in updateTitle.
            response.producerName?.let { name ->
                if (name.isNotEmpty()){
                    val midText = requireView().findViewById<EmojiAppCompatTextView>(ViewIds.midTitle)
                    midText.text = name
                }
            }
        })

        // Only true counts as a failure: it stops the spinner and shows the placeholder, while
        // false is ignored.
        notifyViewModel.loadingLiveData.observe(this, Observer { error ->
            if (error) {
                updateEmptyState()
                view?.findViewById<SwipeRefreshLayout>(ViewIds.refresh)?.isRefreshing = false
                refreshEnabled = false
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_notify, container, false)

        // The status bar padding is applied only when the fragment is hosted by NewHomeActivity.
        if (requireActivity() is NewHomeActivity){
            replaceStatusBarPaddingHeight(requireActivity(), rootView)
        }

        rootView.findViewById<Toolbar>(ViewIds.toolbar).navigationIcon = requireContext().drawableOf(R.drawable.svg_back_dark)
        rootView.findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { findNavController().popBackStack() }

        updateTitle(rootView)

        rootView.findViewById<EmojiAppCompatTextView>(ViewIds.midTitle).setTextColor(colorRes(R.color.colorToolBarText))
        return  rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        LogUtils.log("onViewCreated", "NotifyFragment onViewCreated")

        // The list must be set up before the first fetch so the first page has an adapter to land
        // in.
        setupRecyclerView()

        reloadNotifications()
        // Passes the notice type through as the second read parameter, with the current coterieId.
        markAsRead(noticeType)
        // another space shown while the list shows: it loads that space's notifications (a hidden
        // list loads them as it shows, the server marking read what it lists)
        newHomeViewModel.coterieLiveData.observe(viewLifecycleOwner, Observer {
            if (visible && noticeType != NewNoticeType.mine.name && it?.identifier.orEmpty() != coterieId) reloadNotifications()
        })
    }

    private fun setupRecyclerView() {
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).addOnScrollListener(loadMoreListener)
        // Returning isRefreshing consumes every touch while the spinner shows, so the list can't
        // be scrolled during a load.
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).setOnTouchListener { _, _ ->
            val isRefresh = requireView().findViewById<SwipeRefreshLayout>(ViewIds.refresh).isRefreshing
            isRefresh
        }

        requireView().findViewById<SwipeRefreshLayout>(ViewIds.refresh).setColorSchemeResources(R.color.colorAccent)

        // blocks item clicks while the list is still scrolling
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).addOnItemTouchListener(RecyclerTouchBlocker())

        requireView().findViewById<SwipeRefreshLayout>(ViewIds.refresh).setOnRefreshListener { refreshList() }

        val view = requireView()

        adapter.e()
        // Chooses the layout per item from noticeType. The three team, mine and helper types use
        // NewNotifyHolder, interact uses NotifyCardHolder with the delete listener, and
        // notification_helper items with an attachment use the image holder. Everything else,
        // including notification_helper items without an attachment, uses the text holder with the
        // redirect listener.
        adapter.a(object : com.werb.library.d.d<NewNotify>() {
            override fun a(data: NewNotify): com.werb.library.link.RegisterItem {

                return if (noticeType == NewNoticeType.uvw_team.name
                    || noticeType == NewNoticeType.mine.name ||
                    noticeType == NewNoticeType.uvw_helper.name) {
                    com.werb.library.link.RegisterItem(R.layout.layout_uvw_notify_content, NewNotifyHolder::class.java, null, mapOf("identifier" to coterieId))
                }else if (noticeType == NewNoticeType.interact.name) {
                    com.werb.library.link.RegisterItem(R.layout.layout_notify_content, NotifyCardHolder::class.java, deleteClickListener, mapOf("identifier" to coterieId))
                } else if(noticeType == NewNoticeType.notification_helper.name && data.attachment != null){
                    com.werb.library.link.RegisterItem(R.layout.layout_custom_message_image, NotifyImageHolder::class.java, imageClickListener)
                } else {
                    com.werb.library.link.RegisterItem(R.layout.layout_custom_message, NotifyTextHolder::class.java, redirectClickListener)
                }
            }
        })

        adapter.a(com.werb.library.link.RegisterItem(R.layout.layout_im_system, SystemMessageViewHolder::class.java))
        adapter.a(view.findViewById<RecyclerView>(ViewIds.recyclerView))
    }

    /**
     * Chat-like types render in two stages: first build a list, then hand it over. Other types
     * split only on whether this is a first page or a later one.
     */
    private fun showNotifications(list: List<Any>) {
        if (noticeType == NewNoticeType.uvw_team.name
            || noticeType == NewNoticeType.mine.name
            || noticeType == NewNoticeType.uvw_helper.name
            || noticeType == NewNoticeType.notification_helper.name) {

            // Restarts at 0 for every page, so a page's first NewNotify is compared with 0, not
            // with items already shown.
            var lastNotifyTime = 0L

            if (lastMessageId.isEmpty()) {
                adapter.d()
            }

            val items = mutableListOf<Any>()

            // oldest first, with a time header inserted wherever a new time group starts
            list.reversed().forEach { item ->
                if (item is NewNotify && DateUtils.shouldShowTime(item.createTime, lastNotifyTime)) {
                    lastNotifyTime = item.createTime
                    items.add(NotifyTime(DateUtils.formatTime(item.createTime)))
                }

                items.add(item)
            }

            adapter.a(0, items)

            if (lastMessageId.isEmpty()) {
                // Because items are ordered oldest first, the newest sits at the end, so a first
                // page scrolls there; older pages loaded by pull-to-refresh leave the position
                // alone.
                requireView().findViewById<RecyclerView>(ViewIds.recyclerView).smoothScrollToPosition(adapter.itemCount)
            }
        } else {
            if (lastMessageId.isEmpty()) {
                adapter.a(0, list, NewNotifyDiffCallback::class.java)
                adapter.notifyDataSetChanged()
            } else {
                adapter.b(list)
            }
        }

        updateRefreshEnabled()
    }

    /**
     * For chat-like types, pull-to-refresh is how older pages load, so it is switched off once a
     * page comes back empty. Nothing in this class sets it back to enabled.
     */
    private fun updateRefreshEnabled() {
        if ((noticeType == NewNoticeType.uvw_team.name
                || noticeType == NewNoticeType.mine.name ||
            noticeType == NewNoticeType.uvw_helper.name || noticeType == NewNoticeType.notification_helper.name)
            && !loadMoreEnabled
        ) {
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.refresh).isEnabled = false
        }
    }

    /**
     * Chat-like types fetch with the current cursor to get older history; other types reset and
     * load the first page again.
     */
    private fun refreshList() {
        if (noticeType == NewNoticeType.uvw_team.name
            || noticeType == NewNoticeType.mine.name ||
            noticeType == NewNoticeType.uvw_helper.name || noticeType == NewNoticeType.notification_helper.name) {
            fetchNotifications()
        } else {
            reloadNotifications()
        }
    }

    private fun loadCoterieId() {
        // An early return keeps coterieId empty for mine; for other types a missing space also
        // gives an empty string.
        if (noticeType == NewNoticeType.mine.name)
            return

        val coterie = newHomeViewModel.coterieLiveData.value
        coterieId = coterie?.identifier ?: ""
    }

    private fun updateTitle(rootView: View) {
        val title = when {
            noticeType == NewNoticeType.uvw_team.name || noticeType == NewNoticeType.mine.name -> {
                stringRes(R.string.uvw_team)
            }

            noticeType == NewNoticeType.interact.name -> {
                stringRes(R.string.interactive_notice)
            }

            noticeType == NewNoticeType.uvw_helper.name -> {

                // The name comes from the current space, or else the title argument, or else an
                // empty string.
                String.format(stringRes(R.string.uvw_helper_title),
                    newHomeViewModel.coterieLiveData.value?.name ?: args.title ?: "")
            }

            noticeType == NewNoticeType.notification_helper.name ->{
                stringRes(R.string.notify_helper_title)

            }
            else -> {
                ""
            }
        }

        rootView.findViewById<EmojiAppCompatTextView>(ViewIds.midTitle).text = title
    }

    /**
     * Shown: reloads. Hidden: every unread NewNotify is marked read locally and its row is rebound
     * with the item as payload.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        visible = !hidden

        if (!hidden) {
            reloadNotifications()
        } else {
            adapter.a().filterIsInstance<NewNotify>()
                .filterNot { NewNotifyHelper.isRead(it) }
                .forEach {
                    NewNotifyHelper.markRead(it)
                    adapter.notifyItemChanged(adapter.a(it), it)
                }
        }

        updateEmptyState()
    }

    /**
     * The isAdded check matters because this runs from observers and from a delayed handler.
     * Clearing the cursor makes the next page count as a first page.
     */
    private fun reloadNotifications() {
        if (isAdded) {
            lastMessageId = ""
            // the space shown now (home makes its tabs before it shows a space)
            loadCoterieId()
            fetchNotifications()
        }
    }

    private fun fetchNotifications() {
        // Both observers in onCreate turn the spinner off again, on data or on failure.
        view?.findViewById<SwipeRefreshLayout>(ViewIds.refresh)?.isRefreshing = true

        notifyViewModel.loadNotifications(
            if (coterieId.isEmpty()) null else coterieId,
            noticeType,
            lastMessageId
        )
    }

    /**
     * Handles the interact card's delete action. Its callback shows a toast only while a context
     * exists, then takes the item out of the adapter and updates the placeholder.
     */
    private fun deleteNotify(item: NewNotify) {
        notifyViewModel.markNotificationRead(item.messageId) {
            context?.let { context ->
                ToastUtils.show(context, getContext()?.let { context ->
                    context.stringOf(R.string.delete_success)
                })
            }

            adapter.c(item)
            updateEmptyState()
        }
    }

    private val deleteClickListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // The position is checked against the list before indexing. Rows that are not
            // NewNotify, such as the placeholder, are ignored.
            if (position in 0 until adapter.a().size) {
                val item = adapter.a()[position]

                if (item is NewNotify) {
                    deleteNotify(item)
                }
            }
        }
    }

    private val imageClickListener = object: com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // The tapped notification is read from the view's R.id.image tag, not from position.
            val newNotify = view.getTag(R.id.image) as NewNotify

            val attach = newNotify.attachment

            if (attach != null){
                // The preview gets every notification with an attachment, in display order, and
                // opens at the tapped one's url.
                val pics = adapter.a().filterIsInstance<NewNotify>().filter { it.attachment != null }

                val newPics = mutableListOf<PhotoPreViewBean>()

                pics.forEach { OneNotify ->
                    run {
                        // The filter above ensures the attachment is non-null here.
                        val url = OneNotify.attachment!!.url
                        val index = "0"
                        val isIM = true

                        val column = PhotoPreViewBean(url, index, isIM = isIM)
                        newPics.add(column)
                    }
                }

                PhotoPreviewActivity.start(requireActivity(), newPics, attach.url, null, true)
            }
        }

    }

    private val redirectClickListener = object: com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            val newNotify = view.tag as NewNotify

            val redirect = newNotify.redirect

            if (redirect != null){
                if (redirect.isEmpty()){
                    return
                }

                val url = if (redirect.contains("://")){
                    redirect
                } else {
                    "http://$redirect"
                }
                DeeplinkHandler(requireActivity()).handleDeepLink(url)
            }
        }

    }

    /**
     * Chat-like types don't page by scrolling, so a retry does nothing for them; other types fetch
     * again with the current cursor.
     */
    override fun onLoadMoreRetry() {
        if (noticeType == NewNoticeType.uvw_team.name
            || noticeType == NewNoticeType.mine.name ||
            noticeType == NewNoticeType.uvw_helper.name || noticeType == NewNoticeType.notification_helper.name) {
            return
        }
        
        refreshEnabled = true
        fetchNotifications()
    }

    /**
     * Cases: a list holding only the placeholder is left alone; an empty adapter gets an Empty
     * item with icon and text; otherwise the first Empty found is removed.
     */
    private fun updateEmptyState() {
        if (adapter.a().size == 1 && adapter.a()[0] is Empty){
            return
        }

        if (adapter.itemCount == 0) {
            adapter.b(Empty(R.drawable.icon_empty_notify, this@NotifyFragment.context?.stringOf(R.string.empty_notify)))
        } else {
            for (item in adapter.a()) {
                if (item is Empty) {
                    val index = adapter.a().indexOf(item)
                    adapter.a().removeAt(index)
                    adapter.notifyItemRemoved(index)
                    // Stops after the removal, so the loop doesn't keep walking the list it just
                    // changed.
                    break
                }
            }
        }
    }

    override fun getRegister(): Register {
        return Register.CD
    }

    private fun markAsRead(messageId: String) {
        val repo = ImNotificationRepository.instance
        repo.postEvent(ChatListEvent.ReadNotification, ReadNotificationParams(coterieId, messageId))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun notifyApplyStateChangedEvent(event: ApplyHolder) {
        Log.d("MyEventBus", "${this.javaClass.name} NotifyApplyStateChangedEvent $event")

        if (isAdded) {
            // Reloads after 200 ms on the main looper. isAdded is checked here when posting and
            // again inside reloadNotifications when it runs.
            Handler(Looper.getMainLooper()).postDelayed({ reloadNotifications() }, 200)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun notifyReadEvent(event: NotifyReadEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} NotifyReadEvent $event")

        // Every loaded notification with the event's messageId is marked read and rebound,
        // duplicates included.
        adapter.a().filterIsInstance<NewNotify>()
            .filter { it.messageId == event.notify.messageId }
            .forEach {
                NewNotifyHelper.markRead(it)
                adapter.notifyItemChanged(adapter.a(it), it)
            }

        updateEmptyState()
    }
}
