/*
 * Shows a two-column grid of group chats for one tab, either open chats or the user's own chats
 * depending on the "value" argument, and lets the user join or open a chat from it. All data comes
 * from a view model shared with the host activity: loadChatList asks it for a list, the matching
 * LiveData observer refills the adapter, and saveEnabledLiveData drives the pull-to-refresh
 * spinner. Tapping an item either opens the chat after a loading pause or requests that chat's
 * info, which ChatInfoObserver turns into a toast, an apply dialog or a direct join request.
 * JoinChatObserver reacts to join results, and a MemberEventStub event reloads the list.
 */
package com.renrorel.coterie.ui.im.setting

import com.renrorel.coterie.ui.im.setting.ChatSettingViewModel as IMSettingViewModel
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.common.event.Register
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.req.IMApi
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.im.event.ChatInfo
import com.renrorel.coterie.ui.im.event.ChatInfoVo
import com.renrorel.coterie.ui.im.event.JoinChat
import com.renrorel.coterie.ui.im.event.MemberEventStub
import com.renrorel.coterie.ui.im.holder.EmptyData
import com.renrorel.coterie.ui.im.holder.EmptyViewHolder
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.card.ExploreChatHolder
import com.renrorel.coterie.widget.dialog.ApplyJoinToChatDialog
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ExploreChildFragment : AppBaseFragment() {
    /**
     * Scoped to the activity, so every tab in the same activity shares one instance and its
     * LiveData; that is why several observers below check userVisibleHint before acting.
     */
    private val viewModel: IMSettingViewModel by lazy {
        ViewModelProviders.of(
            requireActivity(), IMSettingViewModel.Factory()
        )[IMSettingViewModel::class.java]

    }
    /**
     * A missing argument defaults to "can_use"; any other value selects the user's own chats in
     * both loadChatList and observeChatList.
     */
    private val type by lazy {
        arguments?.getString(
            "value"
        ) ?: "can_use"
    }
    private val adapter = com.werb.library.MoreAdapter()

    companion object Factory {
        // Stores the tab type under "value", the same key the lazy type property reads back.
        fun newInstance(type: String): ExploreChildFragment {
            val fragment = ExploreChildFragment()
            fragment.arguments = Bundle().apply {
                putString("value", type)
            }
            return fragment
        }
    }

    override fun getRegister(): Register {
        return Register.CD
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtils.log("ExploreChildFragment", "onCreate")
        // The owner is the fragment, not its view, so this observer stays attached from onCreate
        // to destroy, across view recreation.
        viewModel.chatInfoLiveData.observe(this, ChatInfoObserver())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_explore_child, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        LogUtils.log("ExploreChildFragment", "onViewCreated")

        val layoutManager = GridLayoutManager(context, 2)
        // An EmptyData placeholder takes both columns so it fills the whole row; every other item
        // takes one of the two columns.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (adapter.a()[position]) {
                    is EmptyData -> 2
                    else -> 1
                }
            }
        }

        requireView().findViewById<RecyclerView>(ViewIds.id.rvChatGroupList).layoutManager = layoutManager

        adapter.a(ExploreChatHolder::class.java, ChatItemClickListener())
        adapter.a(EmptyViewHolder::class.java)

        adapter.a(requireView().findViewById<RecyclerView>(ViewIds.id.rvChatGroupList))

        observeChatList()

        requireView().findViewById<SwipeRefreshLayout>(ViewIds.id.refreshChatGroup).apply {
            setOnRefreshListener {
                loadChatList()
            }
        }
        // Runs on every view creation, and the swipe listener above repeats it on pull-to-refresh.
        loadChatList()
    }

    inner class ChatItemClickListener : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            val vo: ChatInfoVo = view.tag as ChatInfoVo
            // Join statuses 2 and 3 fetch chat info and continue in ChatInfoObserver. Status 0 opens the
            // chat after a 2000 ms loading overlay. Other values do nothing.
            when (vo.joinStatus) {
                2 -> {
                    // The result arrives later through chatInfoLiveData and is handled by
                    // ChatInfoObserver.
                    joinChat(vo)
                }
                0 -> {
                    // viewModelScope outlives this fragment's view, so openChatDetail re-checks
                    // isAdded after the delay.
                    viewModel.viewModelScope.launch {
                        showGlobalLoading(true)
                        delay(2000)
                        showGlobalLoading(false)
                        openChatDetail(vo.tid)
                    }
                }
                3 -> {
                    joinChat(vo)
                }
            }
        }
    }

    /**
     * The identifier falls back to an empty string when chatName is null; the request goes through
     * the shared view model, not directly to the API.
     */
    private fun joinChat(vo: ChatInfoVo) {
        val join = JoinChat(
            chatId = vo.id,
            identifier = viewModel.chatName.orEmpty()
        )
        viewModel.loadOneChatInfo(join)
    }

    /**
     * When chatName is null no request is made, so the list and the spinner stay as they are.
     */
    private fun loadChatList() {
        if (type == "can_use") {
            viewModel.chatName?.let {
                viewModel.loadOpenChatList(it)
            }
        } else {
            viewModel.chatName?.let {
                viewModel.loadMyChatList(it)
            }
        }
    }

    private fun observeChatList() {
        if (type == "can_use") {
            viewModel.openChatsLiveData.observe(viewLifecycleOwner, Observer { chatInfos ->
                if ((chatInfos?.chats?.size ?: 0) > 0) {
                    adapter.c()
                    adapter.b(chatInfos?.chats.orEmpty())
                } else {
                    adapter.c()
                    adapter.b(EmptyData(R.drawable.svg_home_empty, text = R.string.empty_chat_group))
                }
            })

            // Registered only in the "can_use" tab. The view lifecycle is the owner, so this observer
            // is removed when the view goes away.
            viewModel.joinChatLiveData.observe(viewLifecycleOwner, JoinChatObserver())
        } else {
            viewModel.myChatsLiveData.observe(viewLifecycleOwner, Observer { chatInfos ->
                if ((chatInfos?.chats?.size ?: 0) > 0) {
                    adapter.c()
                    adapter.b(chatInfos?.chats.orEmpty())
                } else {
                    adapter.c()
                    adapter.b(EmptyData(R.drawable.svg_home_empty, text = R.string.empty_chat_group))
                }
            })
        }


        // Both tabs observe the same shared flag, so only the visible tab updates its spinner; a
        // null value is ignored.
        viewModel.saveEnabledLiveData.observe(viewLifecycleOwner, Observer { save ->
            if (userVisibleHint.not()) return@Observer
            save ?: return@Observer
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.id.refreshChatGroup).isRefreshing = save
        })
    }

    override fun onDestroyView() {
        LogUtils.log("ExploreChildFragment", "onDestroyView")
        // Resetting the shared value to null means a later observer is not handed the last chat
        // info and does not reopen its dialog or chat; ChatInfoObserver skips null.
        viewModel.chatInfoLiveData.value = null
        super.onDestroyView()
    }

    private fun openChatDetail(chatId: String?) {
        // Callers reach this after a 2000 ms delay, when the fragment may already be detached, and
        // requireActivity would then throw.
        if (!isAdded) return
        viewModel.chatName?.let {
            if (it.isNotEmpty()) {
                LogUtils.openChat(requireActivity(), viewModel.chatName!!, chatId)
            }
        }
    }

    inner class ChatInfoObserver : Observer<ChatInfo> {
        override fun onChanged(chatInfo: ChatInfo?) {
            // Skips the null posted by onDestroyView.
            chatInfo ?: return
            LogUtils.log("ExploreChildFragment", "observe $userVisibleHint "
                    + "showType = ${chatInfo.showType}")

            // Hidden tabs receive the same shared value and must not react to it.
            if (userVisibleHint.not()) return

            when (chatInfo.showType) {
                0 -> {
                    // showType 0 opens the chat directly after the loading pause, running on the
                    // main dispatcher.
                    GlobalScope.launch(kotlinx.coroutines.Dispatchers.Main) {
                        showGlobalLoading(true)
                        delay(2000)
                        showGlobalLoading(false)
                        openChatDetail(chatInfo.tid)
                    }

                }
                1 -> {
                    ToastUtils.show(getStringRes(R.string.chat_member_full))
                }
                // showType 2 shows the apply dialog, which receives the full chat info through
                // mData.
                2 -> {
                    val applyDialog = ApplyJoinToChatDialog()
                    applyDialog.mData = chatInfo
                    applyDialog.show(childFragmentManager, ApplyJoinToChatDialog::class.java.simpleName)
                }
                3 -> {
                    // With conditions the user must apply through the dialog; without them the
                    // join request is sent at once and the chat opens only in onComplete.
                    if (chatInfo.conditions.isNotEmpty()) {
                        val applyDialog = ApplyJoinToChatDialog()
                        applyDialog.mData = chatInfo
                        applyDialog.show(childFragmentManager, ApplyJoinToChatDialog::class.java.simpleName)
                    } else {
                        // The first JoinChat argument is an empty string, followed by the chat id
                        // and identifier taken from the fetched chat info.
                        val joinTask = RequestHelper.prepare(
                            IMApi.api.joinChat(
                                JoinChat(
                                    "",
                                    chatInfo.id,
                                    chatInfo.identifier
                                )
                            )
                        )
                            .compose(RequestHelper.transformer())
                            .subscribe(
                                {//onNext

                                }, {
                                    //onError
                                    LogUtils.log("ExploreChildFragment", "joinChat onError ->" + it.message)
                                }, {//onComplete
                                    LogUtils.log("ExploreChildFragment", "joinChat onComplete")
                                    viewModel.viewModelScope.launch {
                                        showGlobalLoading(true)
                                        delay(2000)
                                        showGlobalLoading(false)
                                        openChatDetail(chatInfo.tid)
                                    }
                                }
                            )
                        // The subscription is passed with the host activity to
                        // RequestHelper.addTo; the cast requires the host to be an
                        // AppCompatActivity.
                        RequestHelper.addTo(joinTask, context as AppCompatActivity)
                    }
                }
            }
        }
    }

    /**
     * 更新会话列表
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshGroupChatList(event: MemberEventStub) {
        // Any MemberEventStub event reloads this tab's list on the main thread, using the same
        // path as pull-to-refresh.
        Log.d("MyEventBus", this.javaClass.name + " ClearNotificationCount " + event)
        loadChatList()
    }

    inner class JoinChatObserver : Observer<JoinChat> {
        override fun onChanged(join: JoinChat) {
            // This observer is registered only in the "can_use" tab.
            onJoinSucceeded(join)
        }

        private fun onJoinSucceeded(join: JoinChat) {
            LogUtils.log("加入群聊成功 准备进入群聊。。。。。id = " + join.chatId +  " userVisibleHint =" + userVisibleHint)

            if (userVisibleHint.not()) return

            // The decision uses the chat info last fetched through joinChat, read from the shared
            // view model.
            val chatInfo = viewModel.chatInfoLiveData.value
            // showType 2 means the join was only an application, so the user gets a toast and
            // stays on the list; any other value, including null, opens the chat.
            if (chatInfo?.showType == 2) {
                ToastUtils.show(getStringRes(R.string.apply_succeed))
            } else {
                viewModel.viewModelScope.launch {
                    showGlobalLoading(true)
                    delay(2000)
                    showGlobalLoading(false)
                    // chatId is converted with toString, so a null id is passed as the text
                    // "null".
                    openChatDetail(join.chatId.toString())
                }
            }

        }
    }

}
