package com.renrorel.coterie.ui.notify

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.ChatAssistantViewModel
import com.renrorel.coterie.CoterieViewModel
import com.renrorel.coterie.R
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.werb.library.MoreAdapter
import com.werb.library.link.RegisterItem

/**
 * The chat helper (R.id.listApplyChat): the applications to join the chats the user owns in the
 * current space, each agreed to on its row or opened in full (ApplyGroupChatFragment).
 */
class ChatAssistantFragment : AppBaseFragment() {

    private val homeViewModel by lazy { ViewModelProviders.of(requireActivity()).get(CoterieViewModel::class.java) }
    private val viewModel by lazy { ViewModelProviders.of(this).get(ChatAssistantViewModel::class.java) }
    private val adapter = MoreAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_chat_assistant, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { findNavController().navigateUp() }
        adapter.register(RegisterItem(R.layout.item_chat_assistant, ChatAssistantViewHolder::class.java))
        adapter.attachTo(view.findViewById<RecyclerView>(R.id.recyclerView))
        viewModel.getChatAssistants().observe(viewLifecycleOwner, Observer {
            adapter.removeAllData()
            adapter.loadData(it.chat_assistants.orEmpty())
        })
        // an answer given on a row or in the detail shows in the list
        homeViewModel.applyGroupChatVerifyLiveData.observe(viewLifecycleOwner, Observer { load() })
        load()
    }

    private fun load() {
        homeViewModel.coterieLiveData.value?.identifier?.let { viewModel.loadChatAssistants(it, "1", "20") }
    }
}
