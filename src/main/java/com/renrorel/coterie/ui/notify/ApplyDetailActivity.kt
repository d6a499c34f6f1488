/*
 * Shows one application in detail and lets the viewer reply to it, approve it, reject it or ignore
 * it. The start method puts the id, a history flag and an optional already-loaded Apply into the
 * intent. On create, the holders and click listeners are registered. Then loadApply either uses
 * the passed Apply or fetches one, and only after that does loadReplies fetch the replies and
 * bindReplies fill the list. The listeners and bindReplies all read the shared apply field, so it
 * must be set before any of them runs. Approve, reject and ignore each change apply's state and
 * handler, post a change event over EventBus and close the screen.
 */
package com.renrorel.coterie.ui.notify

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.ReplyMessage
import com.renrorel.coterie.api.response.ReplyMessagesResponse
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.Apply
import com.renrorel.coterie.network.viewmodel.CoterieOperationViewModel
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.ReplyDialog
import com.renrorel.coterie.widget.card.AgreeDisagreeHolder
import com.renrorel.coterie.widget.card.ApplyDetailBottomHolder
import com.renrorel.coterie.widget.card.ApplyDetailFooterHolder
import com.renrorel.coterie.widget.card.ApplyDetailHeaderHolder
import com.renrorel.coterie.widget.card.ApplyDetailTopViewHolder
import com.renrorel.coterie.widget.card.ApplyHolder2
import com.renrorel.coterie.widget.card.ApplyQaData
import com.renrorel.coterie.widget.card.ApplyQaItemViewHolder
import com.renrorel.coterie.widget.card.ApplyReplyItemViewHolder
import com.renrorel.coterie.widget.card.ApplyUserInfo
import com.renrorel.coterie.widget.card.DividerViewHolder
import com.renrorel.coterie.widget.card.ReplyMessageViewHolder
import kotlinx.android.synthetic.main.activity_apply_detail.*
import org.greenrobot.eventbus.EventBus

class ApplyDetailActivity : AppBaseActivity() {
    companion object {
        /**
         * Apply is put as an extra only when it is non-null, and in that case loadApply skips the
         * network fetch. The slide-in transition set here is undone by the slide-out in finish.
         */
        fun start(act: Activity, id: String, isHistory: Boolean = false, apply: Apply? = null) {
            val intent = Intent(act, ApplyDetailActivity::class.java)
            intent.putExtra(IntentKeys.ID, id)
            intent.putExtra("isHistory", isHistory)
            apply?.let {
                intent.putExtra("apply", apply)
            }
            act.startActivity(intent)
            act.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_not_change
            )
        }

        // Placeholder items that stand for the divider, header, input and footer rows of the list
        private val divider: Byte = Byte.MIN_VALUE
        private val replyHeader: Short = Short.MIN_VALUE
        private val footer: Int = Int.MIN_VALUE
        /**
         * The string "1" stands for the reply input row, and reply passes it to the adapter again
         * to get posIndex.
         */
        private val defaultReplyId = 1.toString()
        private val operationDivider: Long = Long.MIN_VALUE
    }

    /**
     * Lazy, so the ViewModel is first requested when a load or an action runs, after the activity
     * exists.
     */
    private val coterieOperationViewModel: CoterieOperationViewModel by lazy {
        ViewModelProvider(this).get(CoterieOperationViewModel::class.java)
    }
    private val adapter = com.werb.library.MoreAdapter()
    private lateinit var applyId: String
    /**
     * Set by loadApply, either at once or inside the fetch callback. A listener firing before that
     * would throw UninitializedPropertyAccessException.
     */
    private lateinit var apply: Apply
    private var isHistory = false

    private val replyClickListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // The send button dismisses the dialog and hands the typed text to reply. Cancel only
            // dismisses it.
            val dialog = ReplyDialog.ReplyDialogBuilder(this@ApplyDetailActivity)
                .setTitle(R.string.reply)
                .setMaxLength(50)
                .setPositiveButton(R.string.send, object : ReplyDialog.DialogCallbacks.DialogButtonListener {
                    override fun onClick(dialog: Dialog, text: String) {
                        dialog.dismiss()
                        reply(text)
                    }
                })
                .setNegativeButton(R.string.cancel, DismissDialogListener())
            dialog.build().show()
            // The 200 ms delay makes showKeyboard run on the main thread after show() has
            // returned.
            Handler(mainLooper).postDelayed(ShowReplyDialogTask(dialog), 200)
        }
    }

    private val agreeClickListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // These are the same three states that make canReply true in bindReplies. A tap in any
            // other state does nothing.
            if (apply.state == Apply.State.pending.name || apply.state == Apply.State.ignored.name || apply.state == Apply.State.replied.name) {
                when (view.id) {
                    R.id.agree -> {
                        approveApply()
                    }
                    R.id.disagree -> {
                        rejectApply()
                    }
                }
            }
        }
    }

    private val ignoreClickListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // Ignoring is offered only from pending or replied, so an application that is already
            // ignored cannot be ignored again.
            if (apply.state == Apply.State.pending.name || apply.state == Apply.State.replied.name) {
                ignoreApply()
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply_detail)
        clearFloatAudio()
    }

    private fun clearFloatAudio() {
        // The id is read as a Serializable and cast safely. If it is missing or not a String, the
        // screen finishes before any lateinit field is set.
        val aId = intent.getSerializableExtra(IntentKeys.ID) as? String

        if (aId == null) {
            finish()
            return
        }
        applyId = aId
        isHistory = intent.getBooleanExtra("isHistory", false)

        back.setOnClickListener { finish() }

        adapter.register(ApplyDetailTopViewHolder::class.java)
        adapter.register(ApplyDetailHeaderHolder::class.java)
        adapter.register(DividerViewHolder::class.java)
        adapter.register(ApplyDetailFooterHolder::class.java)
        adapter.register(ApplyQaItemViewHolder::class.java)
        adapter.register(ReplyMessageViewHolder::class.java)

        adapter.register(ApplyReplyItemViewHolder::class.java, replyClickListener)

        adapter.register(AgreeDisagreeHolder::class.java, agreeClickListener)

        adapter.register(ApplyDetailBottomHolder::class.java, ignoreClickListener)

        adapter.a(recyclerView)

        refresh.setColorSchemeResources(R.color.colorAccent)
        // If the intent carried an Apply, loadApply reuses it, so a refresh fetches only the
        // replies again.
        refresh.setOnRefreshListener {
            pageIndex = 1
            loadApply()
        }
        loadApply()
    }

    private fun loadApply() {
        refresh.isRefreshing = true
        // When the extra is absent, the fetch is asynchronous. The return inside let leaves
        // loadApply, so loadReplies runs only from the callback, once apply has been assigned.
        apply = (intent.getSerializableExtra("apply") as Apply?) ?: let {
            coterieOperationViewModel.fetchApply(applyId) {
                // A fetched Apply is marked as history only when the screen was opened with that
                // flag.
                if (isHistory) {
                    it.isHistory = true
                }
                apply = it
                loadReplies()
            }
            return
        }
        loadReplies()
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_not_change,
            R.anim.activity_anim_current_to_right
        )
    }

    private fun loadReplies() {
        coterieOperationViewModel.fetchReplies(applyId) {
            bindReplies(it)
        }
    }

    private fun bindReplies(response: ReplyMessagesResponse) {
        val meNo = AccountStore.user?.no
        // True when the viewer made the application. It is also true when both user numbers are
        // null, because null equals null.
        val meApply = apply.userInfo?.no == meNo
        val canReply = (apply.state == Apply.State.pending.name || apply.state == Apply.State.ignored.name || apply.state == Apply.State.replied.name)

        refresh.isRefreshing = false
        adapter.c()

        adapter.b(ApplyUserInfo(apply))
        adapter.b(divider)
        // With no content and no remark, a title made of the nickname, a string resource and the
        // coterie name is shown instead, with an empty second part.
        if (TextUtils.isEmpty(apply.content) && TextUtils.isEmpty(apply.remark)) {
            val title = "${apply.userInfo?.nickname} ${stringOf(this, R.string.request_question)}${apply.coterie?.name}"
            adapter.b(ApplyQaData(title, ""))
        } else {
            adapter.b(ApplyQaData(apply.content ?: "", apply.remark ?: ""))
        }
        // The reply header appears whenever replying is allowed, or when at least one reply
        // exists.
        if (canReply) {
            adapter.b(replyHeader)
        } else {
            response.replies?.let { list ->
                if (list.isNotEmpty()) {
                    adapter.b(replyHeader)
                }
            }
        }
        response.replies?.takeIf { it.isNotEmpty() }?.let { replies ->

            if (meApply) {
                // For the applicant's own view, the top card shows the first replier who is not
                // the viewer. The ApplyUserInfo looked up by first() was added above, so it is
                // present.
                replies.firstOrNull { r -> r.user?.no != meNo }?.let { reply ->
                    val userInfo = (adapter.a().first { it is ApplyUserInfo }) as ApplyUserInfo
                    userInfo.userInfo = reply.user
                    adapter.notifyItemChanged(0)
                }
            }

            // At most the first three replies are kept, then their order is reversed in place. For
            // example, replies r1 to r5 become r3, r2, r1.
            val reversed: MutableList<ReplyMessage> = if (replies.size > 3) {
                replies.subList(0, 3)
            } else {
                replies
            }
            reversed.reverse()
            adapter.b(reversed)
        }
        if (canReply) {
            adapter.b(defaultReplyId)
        }
        // boxed so that it is added as an item rather than taken as a position
        adapter.b(footer as Any)

        // Only viewers who did not make the application get the operation rows. The operation
        // divider is added only when the reply row above it exists.
        if (!meApply) {
            if (canReply) {
                adapter.b(operationDivider)
            }

            adapter.b(ApplyHolder2(apply))
        }
    }

    private fun postApplyChangedEvent() {

        EventBus.getDefault().post(ApplyHolder(apply))
    }

    private fun reply(text: String) {
        // The id comes from apply and shadows the applyId field.
        apply.id?.let { applyId ->
            coterieOperationViewModel.replyToMessage(applyId, text) { reply ->
                val posIndex = adapter.a(defaultReplyId)
                // The new reply is placed only when the reply input row was found at a position
                // above 0.
                if (posIndex > 0) {

                    // The header is the only Short item in the list. If neither it nor any
                    // ReplyMessage is present, the header is inserted first and the reply goes
                    // after it.
                    if ((adapter.a().any { it is ReplyMessage }) || (adapter.a().any { it is Short })) {
                        adapter.a(posIndex, reply)
                    } else {
                        adapter.a(posIndex, replyHeader)
                        adapter.a(posIndex + 1, reply)
                    }
                }

                // drop the oldest shown reply so that no more than three stay visible
                val delIndex = posIndex - 3
                // For example, posIndex 7 gives delIndex 4. Position 4 is touched only if it is in
                // range and holds a ReplyMessage.
                if (delIndex >= 0 && adapter.a().size > delIndex && adapter.a()[delIndex] is ReplyMessage) {
                    adapter.b(delIndex)
                }

                // The reply event is posted first and the apply change event second, both after
                // the list has been updated.
                EventBus.getDefault().post(ReplyMessageHolder(reply))

                postApplyChangedEvent()
            }
        }
    }

    private fun ignoreApply() {
        // On success the change is applied only to the local apply, with the current user as
        // handler. The change event lets other screens update before this one closes.
        apply.id?.let { id ->
            coterieOperationViewModel.ignoreApply(id) {
                ToastUtils.show(
                    this,
                    stringOf(this, R.string.operation_succeed)
                )
                apply.state = Apply.State.ignored.name
                apply.handler = AccountStore.user
                postApplyChangedEvent()
                finish()
            }
        }
    }

    private fun approveApply() {
        // Same flow as ignoreApply, but it sets the approved state.
        apply.id?.let { id ->
            coterieOperationViewModel.approveApply(id) {
                ToastUtils.show(
                    this,
                    stringOf(this, R.string.operation_succeed)
                )
                apply.state = Apply.State.approved.name
                apply.handler = AccountStore.user
                postApplyChangedEvent()
                finish()
            }
        }
    }

    private fun rejectApply() {
        // Same flow as ignoreApply, but it sets the rejected state.
        apply.id?.let { id ->
            coterieOperationViewModel.rejectApply(id) {
                ToastUtils.show(
                    this,
                    stringOf(this, R.string.operation_succeed)
                )
                apply.state = Apply.State.rejected.name
                apply.handler = AccountStore.user
                postApplyChangedEvent()
                finish()
            }
        }
    }

    /**
     * Discards the typed text and only closes the dialog.
     */
    private class DismissDialogListener : ReplyDialog.DialogCallbacks.DialogButtonListener {
        override fun onClick(dialog: Dialog, text: String) {
            dialog.dismiss()
        }
    }

    /**
     * Holds the dialog builder so the posted task can call showKeyboard on it after the delay.
     */
    private class ShowReplyDialogTask(private val builder: ReplyDialog.ReplyDialogBuilder) :
        Runnable {
        override fun run() {
            builder.showKeyboard()
        }
    }
}
