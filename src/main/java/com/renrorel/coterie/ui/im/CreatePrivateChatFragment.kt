/*
 * Lets the user pick people or chats for one of several group-chat flows, chosen by the "from"
 * argument: creating a private group chat (the default), inviting members, transferring a chat,
 * choosing a joined chat or its members, or listing a chat's members. All modes share one
 * activity-scoped ChatSettingViewModel. Its members list holds the current selection, and its
 * countLiveData is posted as a signal that redraws the selected-avatar strip and the confirm
 * button. Keyword events from the event bus go to search, which filters loaded chat data locally
 * in most modes and pages through the server only in the default and invite modes. Confirming
 * either saves a new chat or sends invites, and the flow ends by opening the chat, finishing the
 * activity or navigating up.
 */
package com.renrorel.coterie.ui.im

import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.common.event.Register
import com.renrorel.coterie.extension.NavAnimations.slide as buildNavOptions
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.findIndexWithTitle
import com.renrorel.coterie.extension.removeDatas
import com.renrorel.coterie.extension.colorOf as resColor
import com.renrorel.coterie.extension.drawableOf as resDrawable
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.extension.setVisible as setVisibility
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.Empty
import com.renrorel.coterie.model.EmptyPlaceholder
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.CoterieFeedViewModel
import com.renrorel.coterie.ui.im.event.ChatID
import com.renrorel.coterie.ui.im.event.ChatInfoVo
import com.renrorel.coterie.ui.im.event.ChatInfoVos
import com.renrorel.coterie.ui.im.event.EventConstants
import com.renrorel.coterie.ui.im.event.JoinChat
import com.renrorel.coterie.ui.im.event.SaveChat
import com.renrorel.coterie.ui.im.event.TransferChat
import com.renrorel.coterie.ui.im.holder.EmptyViewHolder
import com.renrorel.coterie.ui.im.setting.ChatSettingViewModel
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.card.AvatarSelectHolder
import com.renrorel.coterie.widget.card.CardPlaceholder
import com.renrorel.coterie.widget.card.CoterieSettingViewHolder
import com.renrorel.coterie.widget.card.GroupChoiceViewHolder
import com.renrorel.coterie.widget.card.GroupDivideViewHolder
import com.renrorel.coterie.widget.card.GroupsDivide
import com.renrorel.coterie.widget.card.MemberViewHolder
import com.renrorel.coterie.widget.card.SearchKeyword
import com.renrorel.coterie.widget.card.SearchViewHolder2
import com.renrorel.coterie.widget.card.SettingTitleHolder
import com.renrorel.coterie.widget.card.UserInfoViewHolder3
import com.renrorel.coterie.widget.dialog.AskDialog
import kotlinx.coroutines.Dispatchers as au
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CreatePrivateChatFragment : AppBaseFragment() {
    /**
     * Chat name from the shared view model, or an empty string when it is null. It is lazy, so it
     * is read once on first use and later changes to chatName are not seen. The same value also
     * goes into the extras map of each user row.
     */
    private val identifier: String by lazy { viewModel.chatName ?: "" }
    /**
     * Mode from the "from" argument. An absent argument gives an empty string, which every when
     * block here treats as the default create-chat mode.
     */
    private val witch: String by lazy { arguments?.getString("from") ?: "" }
    /**
     * Id of the chat in oneChatInfoLiveData, captured the first time it is read (in the transfer
     * dialog); null if no chat info is loaded by then.
     */
    private val chatId: String? by lazy { viewModel.oneChatInfoLiveData.value?.id }

    /**
     * Scoped to the activity, so the selection in members and the loaded chat info are shared with
     * other fragments of the same activity and persist across navigation between them.
     */
    private val viewModel by lazy {
        ViewModelProvider(requireActivity(), ChatSettingViewModel.Factory()).get(ChatSettingViewModel::class.java)
    }

    /**
     * Also activity-scoped; supplies the paged coterie member list and the remote user search.
     */
    private val coterieViewModel by lazy {
        ViewModelProvider(requireActivity()).get(CoterieFeedViewModel::class.java)
    }

    /**
     * Main vertical list holding the search row, headers, dividers, placeholders and user or chat
     * rows.
     */
    private val adapter = com.werb.library.MoreAdapter()

    /**
     * Horizontal strip with the avatars of the selected members, rebuilt from viewModel.members on
     * every countLiveData signal.
     */
    private val selectedAdapter: com.werb.library.MoreAdapter = com.werb.library.MoreAdapter()

    /**
     * Last search keyword. When it is blank, load-more fetches plain member pages instead of
     * continuing the search.
     */
    private var keyword: String = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_create_private_chat, container, false)
    }

    /**
     * True only between view creation and onDestroyView. The countLiveData observer is tied to the
     * activity rather than the view, so it checks this flag before touching views that may no
     * longer exist.
     */
    private var active: Boolean = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        active = true
    }

    override fun onDestroyView() {
        LogUtils.log("CreatePrivateChatFragment", "onDestroy")
        LogUtils.hideKeyboard(requireActivity())
        super.onDestroyView()
        active = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        active = true
        setupToolbar()
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .addOnScrollListener(loadMoreListener)
        requireView().findViewById<RecyclerView>(R.id.hRecyclerView)
            .addOnScrollListener(loadMoreListener)
        // Both overloads return false, so the list never scrolls itself to bring a focused child,
        // such as the search row, fully on screen.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            object : LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) {
                override fun requestChildRectangleOnScreen(
                    parent: RecyclerView,
                    child: View,
                    rect: Rect,
                    immediate: Boolean
                ): Boolean {
                    return false
                }

                override fun requestChildRectangleOnScreen(
                    parent: RecyclerView, child: View, rect: Rect, immediate: Boolean, focusedChildVisible: Boolean
                ): Boolean {
                    return false
                }

            }
        requireView().findViewById<RecyclerView>(R.id.hRecyclerView).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        adapter.e()
        adapter.a(
            SearchViewHolder2::class.java
        )
        adapter.a(
            SettingTitleHolder::class.java
        )
        adapter.a(GroupChoiceViewHolder::class.java, groupListener)
        adapter.a(GroupDivideViewHolder::class.java, groupListener)
        adapter.a(com.werb.library.link.RegisterItem(R.layout.layout_coterie_setting_normal, CoterieSettingViewHolder::class.java))
        adapter.a(
            EmptyViewHolder::class.java
        )
        // In display_user mode rows use the read-only user layout with no click listener. Every
        // other mode uses selectable rows handled by userSelectListener.
        if ("display_user" == witch) {
            adapter.a(
                com.werb.library.link.RegisterItem(
                    R.layout.layout_user, UserInfoViewHolder3::class.java,
                    null,
                    mapOf("identifier" to identifier)
                )
            )
        } else {
            adapter.a(
                com.werb.library.link.RegisterItem(
                    R.layout.layout_user_select, MemberViewHolder::class.java,
                    userSelectListener,
                    mapOf("identifier" to identifier)
                )
            )
        }
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        adapter.a(recyclerView)
        // A touch-down anywhere on the list hides the soft keyboard. Returning false leaves the
        // event to the list, so scrolling and row clicks still work.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                LogUtils.hideKeyboard(requireActivity())
            }
            false
        }
        // Tapping an avatar in the strip deselects that user. The user leaves viewModel.members,
        // countLiveData is signalled, and if the same user is shown in the main list, that row is
        // unchecked and rebound.
        selectedAdapter.a(AvatarSelectHolder::class.java, object : com.werb.library.action.MoreClickListener() {
            override fun onItemClick(v: View, position: Int) {
                val userInfo = v.tag as UserInfo
                viewModel.members.removeAll { it.id == userInfo.id }
                viewModel.countLiveData.postValue(1)
                // Matched by id; rows that are not UserInfo never match.
                val index = adapter.a().indexOfFirst {
                    if (it is UserInfo) {
                        it.id == userInfo.id
                    } else {
                        false
                    }
                }
                // The user has no row in the current list, for example after a keyword search left
                // them out, so only the selection changes.
                if (index < 0) {
                    return
                }
                userInfo.userSelect = false
                adapter.b(index, userInfo)
            }
        })
        val hRecyclerView = requireView().findViewById<RecyclerView>(R.id.hRecyclerView)
        selectedAdapter.a(hRecyclerView)

        // Initial fill. The local modes filter with an empty keyword, which matches every name,
        // while the default and invite modes start paging from the server.
        when (witch) {
            "choice_chat" -> filterChats("")
            "transfer_chat", "choice_chat_member" -> filterMembers("")
            "display_user" -> filterLocalUsers("")
            else -> loadUsers()
        }
        // Draws the strip from any selection already in the view model and starts listening for
        // selection signals.
        refreshSelectedView()
    }

    /**
     * Asks for confirmation before a transfer; the message is the transfer_chat_message format
     * filled with the target's nickname.
     */
    private fun showTransferDialog(userInfo: UserInfo) {
        val cFragmentManager = childFragmentManager
        val askDialog = AskDialog.newInstance()
        askDialog.title(resString(R.string.transfer_chat))
        askDialog.content(java.lang.String.format(resString(R.string.transfer_chat_message), userInfo.nickname))
        // On confirm, the transfer request is sent with an empty chat id if none was loaded. The
        // hosting activity is then finished at once, without waiting for a result.
        askDialog.positive(action = {
            viewModel.transferChat(TransferChat(chatId ?: "", viewModel.chatName ?: "", userInfo.id))
            askDialog.requireActivity().finish()
        })
        askDialog.show(cFragmentManager, AskDialog::class.java.simpleName)
    }

    /**
     * Draws the strip from the current selection; it is hidden while nothing is selected.
     */
    private fun refreshSelectedView() {
        selectedAdapter.c()
        selectedAdapter.b(viewModel.members)

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.hRecyclerView)
        recyclerView.setVisibility(selectedAdapter.a().isNotEmpty())
        // Each signal redraws the confirm button and rebuilds the strip from members. The posted
        // value itself is never read, and every post in this class sends 1.
        viewModel.countLiveData.observe(requireActivity(), Observer<Int> {
            if (!active) return@Observer
            refreshConfirmButton()
            selectedAdapter.c()
            selectedAdapter.b(viewModel.members)
            val rView = requireView().findViewById<RecyclerView>(R.id.hRecyclerView)
            rView.setVisibility(selectedAdapter.a().isNotEmpty())
        })
    }

    /**
     * Lists the coterie's joined chats for choice_chat mode. The load starts first, and this
     * fragment's earlier observer is removed so repeated searches do not stack observers. Each
     * emission rebuilds the list as placeholder, divider and the joined-chats header, followed by
     * either the matching chats or an Empty row.
     */
    private fun filterChats(keyword: String) {
        viewModel.chatName?.let { viewModel.loadMyChatList(it) }
        viewModel.myChatsLiveData.removeObservers(this)
        viewModel.myChatsLiveData.observe(this, Observer<ChatInfoVos?> {
            // A null value passes just an Empty item to the adapter and skips the rebuild below.
            if (it == null) {
                adapter.b(
                    Empty(
                        R.drawable.icon_empty_search,
                        resString(R.string.empty_contact)
                    )
                )

                return@Observer
            }
            adapter.c()
            adapter.b(EmptyPlaceholder())
            // Case-sensitive substring match on the chat name. A null name counts as empty and so
            // matches only an empty keyword. For example, keyword "run" matches "Morning run" but
            // not "Run club".
            val items = it.chats.filter {
                it.name.orEmpty().contains(keyword)
            }


            adapter.b(
                Division(
                    color = resColor(R.color.colorWindowBg),
                    height = dpToPx(10f)
                )
            )
            // The header starts checked; groupListener reads this flag to decide what a tap on the
            // header does.
            adapter.b(GroupsDivide(resString(R.string.group_chat_i_joined), true))
            if (items.isNotEmpty()) {
                adapter.removeDatas(adapter.a().filterIsInstance<Empty>().toMutableList())
                adapter.b(
                    items
                )
            } else {
                adapter.b(
                    Empty(
                        R.drawable.icon_empty_search,
                        resString(R.string.empty_contact)
                    )
                )
            }
        })
    }

    /**
     * Local member filter for transfer_chat and choice_chat_member. It takes the loaded chat's
     * members, drops the signed-in user of this coterie and keeps those whose nickname contains
     * the keyword. With no chat info loaded, it returns before touching the list.
     */
    private fun filterMembers(keyword: String) {
        val items = viewModel.oneChatInfoLiveData.value ?: return
        adapter.c()
        adapter.b(EmptyPlaceholder())
        // Null when the coterie or its me entry is unknown. In that case the first filter removes
        // only members whose id is also null.
        val currentUser = CoterieStore.getCoterie(viewModel.chatName ?: "")?.me?.id
        items.members.filter {
            it.id != currentUser
        }.filter {
            it.nickname.orEmpty().contains(keyword)
        }.let {
            if (it.isNotEmpty()) {
                adapter.removeDatas(adapter.a().filterIsInstance<Empty>().toMutableList())
                adapter.b(
                    it
                )
            } else {
                adapter.b(
                    Empty(
                        R.drawable.icon_empty_search,
                        resString(R.string.empty_contact)
                    )
                )
            }
        }
    }

    /**
     * Paging applies only to the default and invite modes. It continues the remote search when a
     * keyword is set and otherwise fetches the next plain member page. refreshEnabled is set here
     * and cleared again when a response arrives.
     */
    override fun onLoadMoreRetry() {
        // 聊天，本地搜索不需要下拉加载
        if (witch == "transfer_chat" || witch == "choice_chat_member" || witch == "display_user") {
            return
        }
        refreshEnabled = true
        if (keyword.isBlank()) loadUserPage() else search(keyword)
    }

    /**
     * A new keyword restarts paging: page goes back to 1 and load-more is re-armed before the
     * first search request.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun searchKeyWordEvent(searchKeyWord: SearchKeyword) {
        Log.d("MyEventBus", "${javaClass.name} SearchKeyWordEvent ${searchKeyWord}")
        //清空原来的数据
        adapter.c(1)
        page = 1
        loadMoreEnabled = true
        keyword = searchKeyWord.keyWord
        search(searchKeyWord.keyWord)
    }

    /**
     * Handled as an empty search. The keyword is reset, so local modes re-filter everything and
     * the default and invite modes reload members from page 1.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun searchKeyEmpty(empty: CardPlaceholder) {
        keyword = ""
        search("")
    }

    /**
     * Any EventConstants event opens the picker in choice_chat mode; the event's content is not
     * read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun choiceFromGroupChat(eventConstants: EventConstants) {
        val bundle = Bundle()
        bundle.putString("from", "choice_chat")
        findNavController().navigate(R.id.toChoiceChats, bundle, buildNavOptions())
    }

    /**
     * Routes a keyword by mode, and local modes return after filtering. Otherwise, an empty
     * keyword reloads plain members from page 1, and a non-empty one requests the current page of
     * server results, which is page 1 right after searchKeyWordEvent.
     */
    private fun search(keyword: String) {
        // 选择回话，发起人信息本地搜索, 因为不需要网络请求，可以搜索为空
        when (witch) {
            "transfer_chat", "choice_chat_member" -> {
                filterMembers(keyword)
                return
            }
            "choice_chat" -> {
                filterChats(keyword)
                return
            }
            "display_user" -> {
                filterLocalUsers(keyword)
                return
            }
        }
        // 以下是默认私聊搜索

        // 如果搜索为空，走loadUsers
        if (keyword.isEmpty()) {
            loadUsers()
            return
        }
        coterieViewModel.searchUsers(
            identifier = identifier,
            page = page,
            size = "",
            value = keyword,
            succeed = { resp ->
                if (resp != null) {
                    // The page advances only on a non-null response; refreshEnabled is cleared
                    // either way.
                    page = page + 1
                    loadMoreEnabled = resp.meta.more
                    // Users already in the chat and the signed-in user are removed from the
                    // results. For example, with chat members A and B and me C, results A, C, D
                    // leave just D.
                    val ids =
                        viewModel.oneChatInfoLiveData.value?.members?.map { it.id }?.toMutableList()
                            ?: mutableListOf()
                    CoterieStore.getCoterie(viewModel.chatName ?: "")?.me?.id?.let {
                        ids.add(it)
                    }
                    resp.members.removeAll { ids.contains(it.id) }
                    // Users already in the selection come back checked, matched by id, so ticks
                    // stay consistent with viewModel.members across pages and searches.
                    resp.members.forEach {
                        if (viewModel.members.map { it.id }.contains(it.id)) {
                            it.userSelect = true
                        }
                    }
                    adapter.b(
                        resp.members
                    )
                    // 补充空状态
                    if (adapter.a().filterIsInstance<UserInfo>().isEmpty()) {
                        // The test uses adapter.a() rather than this response, so user rows from
                        // earlier pages count, and an empty later page adds no Empty row.
                        adapter.b(
                            Empty(
                                R.drawable.icon_empty_search,
                                resString(R.string.empty_search)
                            )
                        )
                    }
                }
                refreshEnabled = false
            })
    }

    /**
     * Restarts the plain member listing. page and load-more are reset before the first request, so
     * loadUserPage asks for page 1.
     */
    private fun loadUsers() {
        adapter.c()
        page = 1
        loadMoreEnabled = true
        loadUserPage()
    }

    override fun getRegister(): Register {
        return Register.CD
    }

    /**
     * Fetches one page of the coterie's members. On success the results are filtered as in search,
     * the page counter advances and refreshEnabled is cleared. On error only refreshEnabled is
     * cleared, so page stays the same and a retry asks for the same page.
     */
    private fun loadUserPage() {
        coterieViewModel.getGroupMembers(
            identifier = identifier,
            page = page,
            size = "",
            query = "",
            succeed = { resp ->
                loadMoreEnabled = resp.meta.more
                val ids =
                    viewModel.oneChatInfoLiveData.value?.members?.map { it.id }?.toMutableList()
                        ?: mutableListOf()
                CoterieStore.getCoterie(viewModel.chatName ?: "")?.me?.id?.let {
                    // The signed-in user is excluded along with current chat members, so users
                    // cannot select themselves.
                    ids.add(it)
                }
                resp.members.removeAll { ids.contains(it.id) }
                resp.members.forEach {
                    if (viewModel.members.map { it.id }.contains(it.id)) {
                        it.userSelect = true
                    }
                }
                if (adapter.itemCount == 0) {
                    // Runs only while the adapter has no items, so the placeholder and divider go
                    // in once, before the first rows.
                    adapter.b(EmptyPlaceholder())
                    addDivider()
                }
                if (page == 1 && resp.members.isEmpty()) {
                    // An empty first page adds the empty-contact row. Any other page passes
                    // existing Empty rows to removeDatas instead.
                    adapter.b(
                        Empty(
                            R.drawable.icon_empty_search,
                            resString(R.string.empty_contact)
                        )
                    )
                } else {
                    adapter.removeDatas(adapter.a().filterIsInstance<Empty>().toMutableList())
                }
                adapter.b(
                    resp.members
                )
                page = page + 1
                refreshEnabled = false
            },
            error = {
                refreshEnabled = false
            }
        )
    }

    /**
     * Local listing for display_user: a nickname substring filter over the loaded chat's members,
     * with the same placeholder, divider and Empty handling as the server listing. With no chat
     * info the filtered list is null, which also shows the Empty row.
     */
    private fun filterLocalUsers(keyword: String) {
        adapter.c()
        if (adapter.itemCount == 0) {
            adapter.b(EmptyPlaceholder())
            addDivider()
        }
        val items = viewModel.oneChatInfoLiveData.value?.members?.filter {
            it.nickname.orEmpty().contains(keyword)
        }
        if (items.isNullOrEmpty()) {
            adapter.b(
                Empty(
                    R.drawable.icon_empty_search,
                    resString(R.string.empty_contact)
                )
            )
        } else {
            adapter.removeDatas(adapter.a().filterIsInstance<Empty>().toMutableList())
            adapter.b(
                items
            )
        }
    }

    /**
     * Hides the keyboard again when the fragment itself is destroyed, in addition to
     * onDestroyView.
     */
    override fun onDestroy() {
        LogUtils.log("CreatePrivateChatFragment", "onDestroy")
        LogUtils.hideKeyboard(requireActivity())
        super.onDestroy()
    }

    /**
     * A 10 dp spacer in the window background colour, placed after the top placeholder.
     */
    private fun addDivider() {
        adapter.b(
            Division(
                color = resColor(R.color.colorWindowBg),
                height = dpToPx(10f)
            )
        )
    }

    /**
     * Sets titles per mode and wires midDesc as the confirm button. choice_chat and
     * choice_chat_member get the default create titles, but their button is hidden below, as in
     * transfer and display modes, which act through a dialog or a row tap instead.
     */
    private fun setupToolbar() {
        when (witch) {
            "invite_member" -> {
                requireView().findViewById<EmojiAppCompatTextView>(R.id.midDesc).text =
                    resString(R.string.invite)
                requireView().findViewById<EmojiAppCompatTextView>(R.id.midTitle).text =
                    resString(R.string.invite)
            }
            "transfer_chat" -> {
                requireView().findViewById<EmojiAppCompatTextView>(R.id.midTitle).text =
                    resString(R.string.transfer_chat)
            }
            "display_user" -> {
                requireView().findViewById<EmojiAppCompatTextView>(R.id.midTitle).text =
                    resString(R.string.group_chat_member)
            }
            else -> {
                requireView().findViewById<EmojiAppCompatTextView>(R.id.midDesc).text =
                    resString(R.string.create)
                requireView().findViewById<EmojiAppCompatTextView>(R.id.midTitle).text =
                    resString(R.string.create_private_group_chat)
            }
        }
        when (witch) {
            "transfer_chat",
            "choice_chat",
            "choice_chat_member",
            "display_user" -> {
                requireView().findViewById<EmojiAppCompatTextView>(R.id.midDesc).visibility =
                    View.INVISIBLE
            }
            else -> {
                requireView().findViewById<EmojiAppCompatTextView>(R.id.midDesc).visibility =
                    View.VISIBLE
            }
        }
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        toolbar.navigationIcon = resDrawable(requireActivity(), R.drawable.svg_back_dark)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            findNavController().navigateUp()
        }

        // Sets the initial button text and enabled state before any selection signal arrives.
        refreshConfirmButton()
        requireView().findViewById<EmojiAppCompatTextView>(R.id.midDesc).setOnClickListener {
            // Taps for which LogUtils.isFastClick returns true are ignored.
            if (!LogUtils.isFastClick()) {
                createChat()
            }
        }
    }

    /**
     * Button text reflects the selection size. For example, three selected in create mode formats
     * create_group_chat_num with 3, at full opacity and enabled. With none selected, the plain
     * create or invite label shows at 0.4 alpha and the button is disabled, so an empty selection
     * cannot be confirmed.
     */
    private fun refreshConfirmButton() {
        val confirmButton = requireView().findViewById<EmojiAppCompatTextView>(R.id.midDesc)
        if (viewModel.members.size != 0) {
            if (witch != "invite_member") {
                confirmButton.text =
                    java.lang.String.format(resString(R.string.create_group_chat_num), viewModel.members.size)
            } else {
                confirmButton.text =
                    java.lang.String.format(resString(R.string.invite_group_chat_num), viewModel.members.size)
            }
            confirmButton.alpha = 1.0f
            confirmButton.isEnabled = true
        } else {
            if (witch != "invite_member") {
                confirmButton.text = resString(R.string.create)
            } else {
                confirmButton.text = resString(R.string.invite)
            }
            confirmButton.alpha = .4f
            confirmButton.isEnabled = false
        }
    }

    /**
     * Create mode saves a private chat (isPrivate = 1) with the selected ids, null ids sent as
     * empty strings, under the coterie identifier, and then waits for a chat id. Invite mode sends
     * a JoinChat with the same ids and leaves the screen.
     */
    private fun createChat() {
        if (witch != "invite_member") {
            val joinChat = SaveChat(
                isPrivate = 1,
                joinChatMembers = viewModel.members.map { it.id.orEmpty() },
                chatName = identifier
            )
            showGlobalLoading(true)
            viewModel.saveChat(joinChat)
            // Observers are added only if none exist, so repeated confirms do not register
            // duplicates. A null id just stops the loading indicator, and a real one is handed to
            // loadChatId.
            if (!viewModel.chatIdLiveData.hasObservers()) viewModel.chatIdLiveData.observe(viewLifecycleOwner, Observer<ChatID?> {
                LogUtils.log(
                    "saveChatLiveData $it 接下来轮询是否创建成功 。。。"
                )
                if (it == null) {
                    showGlobalLoading(false)
                    return@Observer
                }
                viewModel.loadChatId(it)
            })
            // Values on errorLiveData are handled by ChatIdObserver, which treats any non-null
            // value as the id of the chat to open.
            if (!viewModel.errorLiveData.hasObservers()) viewModel.errorLiveData.observe(viewLifecycleOwner, ChatIdObserver())
        } else {
            viewModel.inviteMember(
                JoinChat(
                    groupName = viewModel.groupName,
                    chatName = viewModel.chatName ?: "",
                    joinChatMembers = viewModel.members.map { it.id.orEmpty() }
                )
            )
            // Runs in the view's lifecycle scope, so leaving the screen within the 1000 ms cancels
            // the navigation. The invite result is not observed here. The selection is cleared at
            // once, so the shared view model holds no picks afterwards.
            viewLifecycleOwner.lifecycleScope.launch {
                viewModel.members.clear()
                showGlobalLoading(true)
                delay(1000)
                showGlobalLoading(false)
                findNavController().navigateUp()
            }
        }
    }

    /**
     * For a non-null id, keeps the loading indicator up for 2000 ms, then opens the chat and
     * finishes the activity; null only hides the indicator. The coroutine runs in the view
     * lifecycle scope on the main dispatcher, so it is cancelled if the view goes away during the
     * pause.
     */
    private inner class ChatIdObserver : Observer<String?> {
        override fun onChanged(id: String?) {
            if (id == null) {
                showGlobalLoading(false)
                return
            }
            LogUtils.log(
                "$id"
            )
            viewLifecycleOwner.lifecycleScope.launch(au.Main) {
                LogUtils.log(
                    "delay(2000) ...."
                )
                delay(2000)
                showGlobalLoading(false)
                LogUtils.log(
                    "EnterGroupChatEvent tid = $id"
                )
                LogUtils.openChat(requireActivity(), identifier, "$id")
                requireActivity().finish()
            }
        }
    }

    /**
     * Row tap handler for selectable users. A checked row is unchecked and removed from the
     * selection by id. An unchecked row is first checked against the mode's limits and then added.
     * Every path that gets through ends by flipping userSelect and rebinding the row.
     */
    private val userSelectListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(v: View, position: Int) {
            val item = adapter.a(position)
            if (item !is UserInfo) return

            if (item.userSelect) {
                viewModel.countLiveData.postValue(1)
                viewModel.members.firstOrNull { it.id == item.id }?.let {
                    viewModel.members.remove(it)
                }
            } else {
                // 转让逻辑
                if (witch == "transfer_chat") {
                    // Transfer never selects anyone: the dialog is shown and the row stays
                    // unchecked.
                    showTransferDialog(item)
                    return
                    // 添加成员，最多加199
                } else if (witch == "choice_chat_member" && viewModel.members.size > 198) {
                    // Refused once 199 are selected, so at most 199 can be picked in this mode.
                    ToastUtils.show(resString(R.string.people_limit))
                    return
                    // 邀请成员逻辑 不能超过群人数限制
                } else if (witch == "invite_member") {
                    // Refused once 200 are already selected.
                    if (viewModel.members.size > 199) {
                        ToastUtils.show(resString(R.string.people_limit))
                        return
                    }
                    // 进群人数（选中人数 + 已经进群的人数） 大于等于 群目前可用人数
                    if (viewModel.members.size + (viewModel.oneChatInfoLiveData.value?.chatMemberNumber
                            ?: 0) >= (viewModel.oneChatInfoLiveData.value?.limitNum ?: 0)
                    ) {
                        // Example with limitNum 50 and 48 already in the chat: the first pick (0 +
                        // 48 = 48) and the second (1 + 48 = 49) are allowed, and the third (2 + 48
                        // = 50) is refused, so the chat reaches at most 50. With no chat info,
                        // both sides fall back to 0 and every pick is refused.
                        ToastUtils.show(resString(R.string.people_limit))
                        return
                    }
                }
                // The signal is posted before the add, but postValue runs observers later on the
                // main thread, so they already see the new member.
                viewModel.countLiveData.postValue(1)
                viewModel.members.add(item)
            }
            // Flipped after the selection change so the rebound row matches viewModel.members.
            item.userSelect = !item.userSelect
            adapter.b(position, item)
        }
    }

    /**
     * Click handler for the joined-chats header and the chat rows in choice_chat mode; the
     * header's position is looked up by its title on every tap.
     */
    private val groupListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(v: View, position: Int) {
            val index = adapter.findIndexWithTitle(resString(R.string.group_chat_i_joined))
            if (position == index) {
                val groupsDivide = v.tag as GroupsDivide
                // For a checked header, c is called with the position right after it. For an
                // unchecked one, the full chat list from myChatsLiveData goes to the adapter, not
                // filtered by any keyword. Either way, the flag is then flipped and the header
                // rebound.
                if (groupsDivide.check) {
                    adapter.c(index + 1)
                } else {
                    viewModel.myChatsLiveData.value?.chats?.let {
                        adapter.b(it)
                    }
                }
                val group = v.tag as GroupsDivide
                group.check = !group.check
                adapter.b(index, group)

            } else {
                // Any other row is a chat. Its invite code is stored in the view model, and the
                // picker reopens in choice_chat_member mode.
                val chatInfo = v.tag as ChatInfoVo
                viewModel.setInviteCode(chatInfo.inviteCode)
                val bundle = Bundle()
                bundle.putString("from", "choice_chat_member")
                findNavController().navigate(R.id.toChoiceChats, bundle, buildNavOptions())
            }
        }
    }
}
