/*
 * Shows the join requests as a list that loads the first page when it opens and again on
 * pull-to-refresh. Rows are ApplyHolder cards, and a tap reads the Apply from the row's tag and
 * opens ApplyDetailActivity. Two EventBus handlers run on the main thread, find the matching Apply
 * by id and change it in place: one copies a new state, the other writes the last reply and marks
 * the request replied.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.common.event.Register
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.Apply
import com.renrorel.coterie.network.viewmodel.CoterieOperationViewModel
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.notify.ApplyDetailActivity
import com.renrorel.coterie.ui.notify.ApplyHolder as ApplyStateHolder
import com.renrorel.coterie.ui.notify.ReplyMessageHolder
import com.renrorel.coterie.widget.card.ApplyHolder
import kotlinx.android.synthetic.main.activity_join_request.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The join requests of the user's spaces, as a page of the home and chat tabs (the list that
 * JoinRequestActivity shows when opened without one request). A tap opens the request's detail,
 * where it is approved or not; the rows follow the changes and replies posted from there.
 */
class JoinSpaceApplyListFragment : AppBaseFragment() {

    /**
     * Created on first use in load and scoped to this fragment.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(CoterieOperationViewModel::class.java) }
    private val adapter = com.werb.library.MoreAdapter()

    override fun getRegister() = Register.CD

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.activity_join_request, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        back.setOnClickListener { findNavController().navigateUp() }
        act_title.text = stringOf(R.string.join_space_request)
        // A pull runs the same load as the first open.
        refresh.setOnRefreshListener { load() }
        adapter.e()
        adapter.a(com.werb.library.link.RegisterItem(R.layout.layout_notify_join, ApplyHolder::class.java, ApplyClickListener()))
        adapter.a(recyclerView)
        load()
    }

    private fun load() {
        refresh.isRefreshing = true
        // Only page 1 is requested. On success the adapter calls run, and the applies are handed
        // on only when the response's list is not null. The spinner is stopped through a safe call
        // on the synthetic view.
        viewModel.joinSpaceFromList(1, {
            adapter.c()
            it.applies?.let { applies -> adapter.b(applies) }
        }, { refresh?.isRefreshing = false })
    }

    inner class ApplyClickListener : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, pos: Int) {
            // A row whose tag is not an Apply, or an Apply without an id, is ignored. isHistory is
            // passed on together with the id.
            val apply = view.tag as? Apply ?: return
            val id = apply.id ?: return
            ApplyDetailActivity.start(requireActivity(), id, apply.isHistory)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun notifyApplyStateChangedEvent(event: ApplyStateHolder) {
        // Only the first Apply with the event's id is changed. The event data goes along as the
        // payload of the change.
        adapter.a().filterIsInstance<Apply>().firstOrNull { it.id == event.data.id }?.let {
            it.state = event.data.state
            adapter.notifyItemChanged(adapter.a(it), event.data)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun applyJoinRequestEvent(event: ReplyMessageHolder) {
        adapter.a().filterIsInstance<Apply>().firstOrNull { it.id == event.replyMessage.apply_id }?.let {
            // The row's text becomes the last_reply string with the reply's content put into it,
            // and its state becomes replied. No payload is given, so the whole row is bound again.
            it.displayContent = String.format(stringOf(MyApp.instance, R.string.last_reply), event.replyMessage.content)
            it.state = Apply.State.replied.name
            adapter.notifyItemChanged(adapter.a(it))
        }
    }
}
