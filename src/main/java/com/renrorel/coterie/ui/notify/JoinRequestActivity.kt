/*
 * Shows a paged list of join applications and lets the user act on each one after a permission
 * check. request() picks one of three view-model calls: by the apply passed in the intent, by a
 * non-empty identifier, or the general list. Approve, ignore, reject and delete each update the
 * item and post a NotifyApplyStateChangedEvent on EventBus. EventBus handlers update matching
 * items only when no apply was passed in. clearFloatAudio keeps pendingCount current, and finish()
 * posts that count.
 */
package com.renrorel.coterie.ui.notify

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.model.Apply
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.network.viewmodel.CoterieOperationViewModel
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.base.LoadingHost
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.RecyclerTouchBlocker
import com.renrorel.coterie.widget.card.ApplyHolder
import kotlinx.android.synthetic.main.activity_join_request.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class JoinRequestActivity : AppBaseActivity(), LoadingHost {

    /**
     * The view model is created on first access, and the delegate below then returns that same
     * instance.
     */
    private val coterieOperationViewModelLazy = lazy {
        ViewModelProvider(this).get(CoterieOperationViewModel::class.java)
    }

    private val coterieOperationViewModel: CoterieOperationViewModel by coterieOperationViewModelLazy

    private val adapter: com.werb.library.MoreAdapter = com.werb.library.MoreAdapter()

    /**
     * Built lazily through PermissionsViewModel's own Factory; used only by the item click
     * listener.
     */
    private val permissionVmLazy = lazy { ViewModelProviders.of(this, PermissionsViewModel.Factory()).get(PermissionsViewModel::class.java) }
    private val permissionVM: PermissionsViewModel by permissionVmLazy

    private val clickListener = ApplyItemClickListener()
    /**
     * Recomputed by clearFloatAudio after every load, action and event, and read in finish().
     */
    private var pendingCount = 0

    /**
     * Empty when the extra is missing, which sends request() to the list-wide call unless an apply
     * was passed.
     */
    private lateinit var identifier: String
    private var targetApply: Apply? = null
    /**
     * True only when the intent carried no apply; both EventBus handlers return early unless it is
     * set.
     */
    private var isStandalone: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The nullable cast leaves targetApply null when the extra is absent, which decides the
        // title, the request path and isStandalone.
        targetApply = intent.getSerializableExtra("apply") as Apply?

        identifier = intent.getStringExtra(IntentKeys.Keys.getIdentifierKey) ?: ""

        setContentView(R.layout.activity_join_request)

        back.setOnClickListener { finish() }

        targetApply?.let {
            act_title.text = String.format(getStringRes(this, R.string.join_space_request_user), it.userInfo?.nickname)
        }
                ?: run {
            act_title.text = getStringRes(this, R.string.join_space_request)
        }


        recyclerView.addOnScrollListener(this.loadMoreListener)
        // Returning true while refreshing consumes touches, so the list can't be scrolled or
        // tapped mid-reload.
        recyclerView.setOnTouchListener { _, _ -> refresh.isRefreshing }

        refresh.setColorSchemeResources(R.color.colorAccent)
        // Resetting pageIndex makes the next response count as page 1.
        refresh.setOnRefreshListener { pageIndex = 1; request() }
        adapter.e()
        adapter.a(com.werb.library.link.RegisterItem(R.layout.layout_notify_join, ApplyHolder::class.java, clickListener))
        adapter.a(recyclerView)

        targetApply ?: run {
            isStandalone = true
            recyclerView.addOnItemTouchListener(RecyclerTouchBlocker())
        }

        request()
    }

    /**
     * Chooses the source in priority order: the passed apply, then a non-empty identifier, then
     * the general list.
     */
    private fun request() {
        refresh.isRefreshing = true

        targetApply?.let { apply ->
            val managerId = apply.userInfo?.id
            val applyId = apply.id

            // No call is made without both ids, so the spinner is turned off here because no
            // completion callback will run.
            if (managerId == null || applyId == null) {
                refresh.isRefreshing = false
                return
            }

            // This call sends no pageIndex, yet the same page bookkeeping still runs on its
            // response.
            coterieOperationViewModel.joinSpaceByApply(identifier, managerId, applyId, {
                hasMore = it.meta?.more ?: false
                val applies = it.applies

                // Only a page-1 response calls adapter.c() before the items are added. pageIndex
                // then advances, e.g. from 1 to 2, so the next footer click asks for page 2.
                if (pageIndex == 1) {
                    adapter.c()
                }
                pageIndex++

                applies.map {
                    // Each returned apply gets isSaving set before it reaches the adapter.
                    it.isSaving = true
                }

                adapter.b(applies)

                clearFloatAudio()
            }, {
                // This second callback clears the spinner and the loading flag; the other two
                // branches do the same.
                refresh.isRefreshing = false
                isLoading = false
            })

            return
        }

        // A non-empty identifier comes from start() and limits the list to that one coterie.
        if (identifier.isNotEmpty()) {
            coterieOperationViewModel.joinSpaceById(identifier, pageIndex, {
                hasMore = it.meta.more
                val applies = it.applies

                // A null list leaves pageIndex and the shown items untouched.
                applies?.let {
                    if (pageIndex == 1) {
                        adapter.c()
                    }
                    pageIndex++
                    adapter.b(it)

                    clearFloatAudio()
                }
            }, {
                refresh.isRefreshing = false
                isLoading = false
            })
        } else {
            coterieOperationViewModel.joinSpaceFromList(pageIndex, {
                hasMore = it.meta.more
                val applies = it.applies

                applies?.let {
                    if (pageIndex == 1) {
                        adapter.c()
                    }
                    pageIndex++
                    adapter.b(it)

                    clearFloatAudio()
                }
            }, {
                refresh.isRefreshing = false
                isLoading = false
            })
        }
    }

    /**
     * Pending or replied applies can be approved, ignored or rejected. Any other state only allows
     * delete through ignore_delete. Other view ids open the detail screen.
     */
    private fun handleApplyClick(view: View, apply: Apply) {
        when (view.id) {
            R.id.applyLayout -> {
                if (apply.state == Apply.State.pending.name || apply.state == Apply.State.replied.name) {
                    approve(apply)
                }
            }
            R.id.ignore_delete -> {
                if (apply.state == Apply.State.pending.name || apply.state == Apply.State.replied.name) {
                    ignore(apply)
                } else {
                    delete(apply)
                }
            }
            R.id.delete -> {
                if (apply.state == Apply.State.pending.name || apply.state == Apply.State.replied.name) {
                    reject(apply)
                }
            }
            else -> {
                // Without an id the detail screen is not opened.
                val id = apply.id ?: return
                ApplyDetailActivity.start(this, id, apply.isHistory)
            }
        }
    }

    private fun ignore(apply: Apply) {
        val applyId = apply.id ?: return
        coterieOperationViewModel.ignoreApply(applyId, {
            ToastUtils.show(this, getStringRes(this, R.string.operation_succeed))
            apply.state = Apply.State.ignored.name
            // The item is redrawn in place, with the apply passed as the change payload.
            adapter.notifyItemChanged(adapter.a().indexOf(apply), apply)
            // Posted for other listeners; this activity's own subscriber also gets it when
            // standalone.
            postApplyEvent(apply)

            clearFloatAudio()
        })
    }

    private fun postApplyEvent(apply: Apply) {
        EventBus.getDefault().post(NotifyApplyStateChangedEvent(apply))
    }

    private fun approve(apply: Apply) {
        val applyId = apply.id ?: return
        coterieOperationViewModel.approveApply(applyId, {
            ToastUtils.show(this, getStringRes(this, R.string.operation_succeed))
            apply.state = Apply.State.approved.name
            adapter.notifyItemChanged(adapter.a().indexOf(apply), apply)
            postApplyEvent(apply)

            clearFloatAudio()
        })
    }

    private fun reject(apply: Apply) {
        val applyId = apply.id ?: return
        coterieOperationViewModel.rejectApply(applyId, {
            ToastUtils.show(this, getStringRes(this, R.string.operation_succeed))
            apply.state = Apply.State.rejected.name
            adapter.notifyItemChanged(adapter.a().indexOf(apply), apply)
            postApplyEvent(apply)

            clearFloatAudio()
        })
    }

    /**
     * Unlike the other actions, no toast is shown and the state isn't changed, so the posted event
     * carries the apply's previous state.
     */
    private fun delete(apply: Apply) {
        val applyId = apply.id ?: return

        coterieOperationViewModel.deleteApply(applyId, {
            adapter.c(apply)
            postApplyEvent(apply)

            clearFloatAudio()
        })
    }

    // Recounts the applies that are still pending
    private fun clearFloatAudio() {
        pendingCount = 0
        adapter.a().filterIsInstance<Apply>().map {
            if (it.state == Apply.State.pending.name) {
                pendingCount++
            }
        }

        println(pendingCount)
    }

    /**
     * Matches by id rather than by object, so an apply changed on another screen still finds its
     * row here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun notifyApplyStateChangedEvent(event: NotifyApplyStateChangedEvent) {
        Log.d("MyEventBus", this.javaClass.name + " NotifyApplyStateChangedEvent " + event)

        if (!isStandalone) {
            return
        }

        // The index is counted among Apply entries only, and the first one whose id equals the
        // event's wins.
        val position = adapter.a().filterIsInstance<Apply>().mapIndexed { index, apply -> index to apply }
                .firstOrNull { it.second.id == event.data.id }
                ?.first

        // No matching id means nothing is redrawn, though the pending count is still recomputed.
        position?.let { adapter.notifyItemChanged(position, event.data) }

        clearFloatAudio()
    }

    /**
     * Handles a reply to an application: the matching item shows the last reply and becomes
     * actionable again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun applyJoinRequestEvent(event: ReplyMessageHolder) {
        Log.d("MyEventBus", this.javaClass.name + " ApplyJoinRequestEvent " + event)

        if (!isStandalone) {
            return
        }

        adapter.a().filterIsInstance<Apply>().firstOrNull { it.id == event.replyMessage.apply_id }?.let {
            it.displayContent = String.format(getStringRes(MyApp.instance, R.string.last_reply), event.replyMessage.content)
            // Setting replied keeps approve, ignore and reject available for the item in
            // handleApplyClick.
            it.state = Apply.State.replied.name
            adapter.notifyItemChanged(adapter.a(it))
        }

        clearFloatAudio()
    }

    override fun finish() {
        // A count of zero or less is posted as a holder built with no argument; otherwise the
        // holder carries the count, e.g. 3.
        if (pendingCount <= 0) {
            EventBus.getDefault().post(NotifyCountHolder())
        } else {
            EventBus.getDefault().post(NotifyCountHolder(pendingCount))
        }

        super.finish()

        // Applied after super.finish() so the closing slide-right animation replaces the default
        // one.
        overridePendingTransition(R.anim.activity_anim_not_change,
                R.anim.activity_anim_current_to_right)
    }

    override fun onFooterClick() {
        // isLoading stays true until request()'s completion callback resets it; if the apply's ids
        // are missing, nothing resets it.
        isLoading = true
        request()
    }

    inner class ApplyItemClickListener : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, pos: Int) {
            // Each row's tag must hold its Apply; any other tag makes this cast throw.
            val apply = view.tag as Apply

            val identifier = apply.coterie?.identifier ?: ""

            // Authorization is checked against the apply's own coterie, with an empty identifier
            // when it has none. The action runs only inside the callback.
            permissionVM.requestAuthorization(identifier, null, Permissions.dispose_application.name) {
                handleApplyClick(view, apply)
            }
        }
    }

    companion object {

        /**
         * The isJustCoterieApply string is stored under the identifier key. Its "" default leads
         * to the general list unless an apply is given.
         */
        fun start(activity: Activity?, isJustCoterieApply: String = "", apply: Apply? = null) {
            val starter = Intent(activity, JoinRequestActivity::class.java)
            starter.putExtra(IntentKeys.Keys.getIdentifierKey, isJustCoterieApply)
            starter.putExtra("apply", apply)

            // With a null activity, the safe calls skip both the launch and the transition.
            activity?.startActivity(starter)
            activity?.overridePendingTransition(R.anim.activity_anim_right_to_current,
                    R.anim.activity_anim_not_change)
        }
    }
}
