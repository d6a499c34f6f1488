/*
 * Hosts CoteriePreviewFragment for a space not yet joined and drives its join button. Join states
 * arrive on the companion's joinUiSubject, which this activity follows from onCreate until
 * onDestroy. Each state sets the button's text, look and action. An action either joins at once,
 * asks for a message or an answer in a Question dialog, or opens a PayDialog that renews or
 * requests payment info. Once joined, the space is loaded again, posted as a CoterieHolder and
 * opened on home, and the activity finishes with RESULT_OK.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.api.response.GetWxPayInfoResponse
import com.renrorel.coterie.model.JoinFeeSpace
import com.renrorel.coterie.model.KindMode
import com.renrorel.coterie.model.RenewalModel
import com.renrorel.coterie.network.applySchedulers
import com.renrorel.coterie.network.checkResponse
import com.renrorel.coterie.network.req.CoterieRequests as CoterieReq
import com.renrorel.coterie.network.trySubscribe
import com.renrorel.coterie.network.viewmodel.CoterieViewModel as CoterieOperationViewModel
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.base.BaseResponse
import com.renrorel.coterie.ui.home.CoterieHolder
import com.renrorel.coterie.ui.login.LoginSuccessEvent
import com.renrorel.coterie.ui.login.SessionEvent
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.dialog.PayDialog
import com.renrorel.coterie.widget.dialog.Question
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The preview of a space before joining: hosts CoteriePreviewFragment and runs the join steps it
 * asks for (answer the question, pay, refresh the space once joined).
 */
class NewCoteriePreviewActivity : AppBaseActivity() {

    companion object {
        private const val KEY_DETAIL = "detail"
        private const val KEY_INVITER = "inviter_id"

        /** The join states the preview screen reports. */
        sealed class JoinUI {
            /**
             * showJoin gives every state a button text. join gives each state an action except
             * ApplySubmitted, ApplySubmittedAlt, NotAllowJoin and NotAllowJoinAlt, which do
             * nothing.
             */
            object PaidJoin : JoinUI()
            object PaidJoinAlt : JoinUI()
            object PaidJoinReady : JoinUI()
            object PaidJoinPending : JoinUI()
            object PaidJoinDone : JoinUI()
            object DirectJoined : JoinUI()
            object DirectJoinedAlt : JoinUI()
            object ApplyToJoin : JoinUI()
            object ApplyToJoinAlt : JoinUI()
            object ApplySubmitted : JoinUI()
            object ApplySubmittedAlt : JoinUI()
            object NotAllowJoin : JoinUI()
            object NotAllowJoinAlt : JoinUI()
            object CodeJoin : JoinUI()
        }

        /** Asks the preview shown to reload its space. */
        class RefreshCoterieEvent(val identifier: String)

        /** The states of the preview shown now; the activity follows them while it runs. */
        val joinUiSubject: PublishSubject<JoinUI> = PublishSubject.create()

        /**
         * Does nothing for a null context. From an Activity with a requestCode of 0 or more, the
         * preview starts for a result. Otherwise it starts plainly, with FLAG_ACTIVITY_NEW_TASK
         * added when the context is not an Activity, because Android needs a new task to start an
         * activity from a non-activity context.
         */
        fun start(
            context: Context?,
            detail: CoterieDetailResponse?,
            requestCode: Int = -1,
            isRecommend: Boolean = false,
            inviterId: String? = null
        ) {
            context ?: return
            val intent = Intent(context, NewCoteriePreviewActivity::class.java)
                .putExtra(KEY_DETAIL, detail)
                .putExtra(KEY_INVITER, inviterId ?: "")
            if (context is Activity && requestCode >= 0) context.startActivityForResult(intent, requestCode)
            else context.startActivity(intent.apply { if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
        }

        /**
         * Nothing is posted while the identifier is still null, that is, when the detail had no
         * space.
         */
        fun refreshCoterie(activity: NewCoteriePreviewActivity) {
            activity.identifier?.let { EventBus.getDefault().post(RefreshCoterieEvent(it)) }
        }

        fun getPayDialog(activity: NewCoteriePreviewActivity): PayDialog? = activity.payDialog

        fun setQuestionReason(activity: NewCoteriePreviewActivity, reason: String) {
            activity.questionReason = reason
        }

        fun setPayRequired(activity: NewCoteriePreviewActivity, required: Boolean) {
            activity.payRequired = required
        }

        fun setJoinReason(activity: NewCoteriePreviewActivity, reason: String) {
            activity.joinReason = reason
        }

        /**
         * The dialog is built once and then reused, so later shows keep the same PayDialog and the
         * same pay listener.
         */
        fun showPayDialog(activity: NewCoteriePreviewActivity) {
            val dialog = activity.payDialog ?: activity.newPayDialog().also { activity.payDialog = it }
            dialog.show(activity.supportFragmentManager, "payDialog")
        }

        /**
         * Sends the answer for a question join, with the inviter when there is one. Without an
         * identifier nothing is sent.
         */
        fun requestQuestionJoin(activity: NewCoteriePreviewActivity, reason: String) {
            val identifier = activity.identifier ?: return
            activity.operationViewModel.joinQuestion(identifier, reason, false, activity.inviterId, QuestionJoinReport)
        }
    }

    private var identifier: String? = null
    private var detail: CoterieDetailResponse? = null
    private var joinState: JoinUI? = null
    /**
     * An empty inviter extra becomes null, so the join requests are then sent without an inviter.
     */
    private val inviterId by lazy { intent.getStringExtra(KEY_INVITER)?.takeIf { it.isNotEmpty() } }
    private var payDialog: PayDialog? = null
    private var questionReason = ""
    private var joinReason = ""
    private var payRequired = true
    private var joinDisposable: Disposable? = null
    private val operationViewModel by lazy { ViewModelProviders.of(this).get(CoterieOperationViewModel::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val detail = intent.getSerializableExtra(KEY_DETAIL) as? CoterieDetailResponse
        this.detail = detail
        identifier = detail?.space?.identifier
        // Subscribed on every create, recreations included, and disposed in onDestroy. A
        // PublishSubject does not replay, so states emitted before this line are missed.
        joinDisposable = joinUiSubject.subscribe { showJoin(it) }
        // The fragment is added only on a fresh start. After a recreation the fragment manager
        // restores it along with its arguments.
        if (savedInstanceState == null) {
            val fragment = CoteriePreviewFragment()
            fragment.arguments = CoteriePreviewFragmentArgs(
                detail, false, intent.getStringExtra(KEY_INVITER) ?: ""
            ).toBundle()
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
        }
    }

    /** The preview's join button (joinSpace) says and does what the space's join state asks. */
    private fun showJoin(state: JoinUI) {
        joinState = state
        // joinState is kept even when no joinSpace view is in the window yet, so the pay listener
        // can still read it.
        val button = findViewById<TextView>(R.id.joinSpace) ?: return
        val text = when (state) {
            JoinUI.DirectJoined, JoinUI.DirectJoinedAlt, JoinUI.CodeJoin -> R.string.join
            JoinUI.ApplyToJoin, JoinUI.ApplyToJoinAlt -> R.string.apply
            JoinUI.PaidJoinReady, JoinUI.PaidJoinPending, JoinUI.PaidJoinDone -> R.string.join_space_money_ts_hint
            JoinUI.PaidJoinAlt -> R.string.renew
            JoinUI.PaidJoin -> R.string.enter_space
            JoinUI.ApplySubmitted, JoinUI.ApplySubmittedAlt -> R.string.apply_succeed
            JoinUI.NotAllowJoin, JoinUI.NotAllowJoinAlt -> R.string.new_cant_join
        }
        button.setText(text)
        // Only the apply_succeed and new_cant_join texts disable the button, and a disabled button
        // is drawn at half alpha. For example, ApplySubmitted gives apply_succeed, a disabled
        // button and an alpha of 0.5.
        button.isEnabled = text != R.string.apply_succeed && text != R.string.new_cant_join
        button.alpha = if (button.isEnabled) 1f else 0.5f
        // interceptGuest stops guests before any join step runs. The click acts on the state
        // captured when this listener was set.
        button.setOnClickListener { if (!LogUtils.interceptGuest(this)) join(state) }
    }

    private fun join(state: JoinUI) {
        val identifier = identifier ?: return
        val question = detail?.space?.question?.content
        when (state) {
            // DirectJoinedAlt and CodeJoin join directly, DirectJoined rejoins through
            // rejoinPaySpace, and PaidJoin counts as already joined. The states that ask for text
            // pass it to QuestionJoinReasonHandler, with true for the two paid states.
            // PaidJoinReady and PaidJoinAlt open the pay dialog.
            JoinUI.DirectJoinedAlt, JoinUI.CodeJoin -> operationViewModel.joinSpace(identifier, false, inviterId) { joined() }
            JoinUI.DirectJoined -> operationViewModel.rejoinPaySpace(identifier) { joined() }
            JoinUI.PaidJoin -> joined()
            // ApplyToJoin shows no question and sends the typed message through joinPeriod.
            JoinUI.ApplyToJoin -> askReason(null) { operationViewModel.joinPeriod(identifier, it, false, inviterId, PermissionJoinReport) }
            // joinReason is read when the dialog opens, not when the user confirms it.
            JoinUI.ApplyToJoinAlt -> askReason(question, QuestionJoinReasonHandler(joinReason, this, false))
            JoinUI.PaidJoinPending -> askReason(null, QuestionJoinReasonHandler(joinReason, this, true))
            JoinUI.PaidJoinDone -> askReason(question, QuestionJoinReasonHandler(joinReason, this, true))
            JoinUI.PaidJoinReady, JoinUI.PaidJoinAlt -> showPayDialog(this)
            else -> {}
        }
    }

    /** Asks the applicant's message, or the answer to the space's [question]. */
    private fun askReason(question: String?, onReason: (String) -> Unit) = Question.newInstance().apply {
        // With a question, the dialog gets the join_question title and shows the question. With
        // null it gets the apply title and a plain message box.
        title = this@NewCoteriePreviewActivity.getString(if (question != null) R.string.join_question else R.string.apply)
        this.question = question
        hint = this@NewCoteriePreviewActivity.getString(R.string.write_apply_info)
        // The pay prompt is shown only when the space's kind is the pay mode's name.
        payPromptVisible = detail?.space?.kind == KindMode.pay.name
        setConfirm(this@NewCoteriePreviewActivity.getString(R.string.submit), onReason)
    }.show(supportFragmentManager, Question::class.java.simpleName)

    /** The membership fee, paid to join or, for an expired membership, to renew. */
    private fun newPayDialog() = PayDialog.newInstance().apply {
        // The price is the membership fee converted with toInt, or 0 when the space or the fee is
        // missing. The same number goes into the dialog and, as a string, into the renewal.
        val price = detail?.space?.membership_fee?.price()?.toInt() ?: 0
        setTitle(this@NewCoteriePreviewActivity.getString(R.string.join_space_money_ts_hint))
        payInfo.price = price
        payInfo.coins = false
        setOnPayListener { _, _ ->
            val identifier = identifier ?: return@setOnPayListener
            // joinState is read at the moment the user pays: PaidJoinAlt renews, and any other
            // state requests payment info for joining.
            if (joinState == JoinUI.PaidJoinAlt) {
                CoterieReq.renewSpace(RenewalModel(identifier, price.toString())).compose(applySchedulers())
                    .compose(checkResponse<BaseResponse>())
                    .subscribe(PayResponseHandler<BaseResponse>(this@NewCoteriePreviewActivity), Consumer<Throwable> { })
                    .trySubscribe(this@NewCoteriePreviewActivity)
            } else {
                CoterieReq.getWxPayInfo(JoinFeeSpace(identifier)).compose(applySchedulers())
                    .compose(checkResponse<GetWxPayInfoResponse>())
                    .subscribe(WxPayInfoHandler<GetWxPayInfoResponse>(this@NewCoteriePreviewActivity), Consumer<Throwable> { })
                    .trySubscribe(this@NewCoteriePreviewActivity)
            }
        }
    }

    /** Joined: the space is read again as its member's, and home opens it. */
    private fun joined() {
        val identifier = identifier ?: return
        // The rest runs once the space has loaded. If the detail has no space, nothing more
        // happens and the activity stays open.
        CoterieStore.loadCoterie(identifier) { detail ->
            val space = detail.space ?: return@loadCoterie
            EventBus.getDefault().post(CoterieHolder(space))
            NewHomeActivity.openSpace(this, space)
            // RESULT_OK tells a caller that started the preview with a requestCode that the join
            // went through.
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /** After a login or a new session the preview is read again: the user may now be a member. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun loginSuccessEvent(event: LoginSuccessEvent) = refreshCoterie(this)

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun sessionEvent(event: SessionEvent) = refreshCoterie(this)

    override fun onDestroy() {
        // Stops following joinUiSubject, which lives in the companion and outlasts this activity.
        joinDisposable?.dispose()
        super.onDestroy()
    }
}
