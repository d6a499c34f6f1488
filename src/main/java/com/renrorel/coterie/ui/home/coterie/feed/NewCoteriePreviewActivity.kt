package com.renrorel.coterie.ui.home.coterie.feed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProviders
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.network.viewmodel.CoterieViewModel as CoterieOperationViewModel
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.login.LoginSuccessEvent
import com.renrorel.coterie.ui.login.SessionEvent
import com.renrorel.coterie.widget.dialog.PayDialog
import io.reactivex.disposables.Disposable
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

        fun showPayDialog(activity: NewCoteriePreviewActivity) {
            val dialog = activity.payDialog ?: PayDialog.newInstance().also { activity.payDialog = it }
            dialog.show(activity.supportFragmentManager, "payDialog")
        }

        fun requestQuestionJoin(activity: NewCoteriePreviewActivity, reason: String) {
            val identifier = activity.identifier ?: return
            activity.operationViewModel.joinQuestion(identifier, reason, true, null) {
                joinUiSubject.onNext(JoinUI.ApplySubmittedAlt)
            }
        }
    }

    private var identifier: String? = null
    private var payDialog: PayDialog? = null
    private var questionReason = ""
    private var joinReason = ""
    private var payRequired = true
    private var joinDisposable: Disposable? = null
    private val operationViewModel by lazy { ViewModelProviders.of(this).get(CoterieOperationViewModel::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val detail = intent.getSerializableExtra(KEY_DETAIL) as? CoterieDetailResponse
        identifier = detail?.space?.identifier
        joinDisposable = joinUiSubject.subscribe { state ->
            // Once joined, the space is read again so the home screen opens it as a member.
            if (state == JoinUI.DirectJoined || state == JoinUI.DirectJoinedAlt) {
                identifier?.let { CoterieStore.loadCoterie(it) { } }
                setResult(Activity.RESULT_OK)
            }
        }
        if (savedInstanceState == null) {
            val fragment = CoteriePreviewFragment()
            fragment.arguments = CoteriePreviewFragmentArgs(
                detail, false, intent.getStringExtra(KEY_INVITER) ?: ""
            ).toBundle()
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
        }
    }

    /** After a login or a new session the preview is read again: the user may now be a member. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun loginSuccessEvent(event: LoginSuccessEvent) = refreshCoterie(this)

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun sessionEvent(event: SessionEvent) = refreshCoterie(this)

    override fun onDestroy() {
        joinDisposable?.dispose()
        super.onDestroy()
    }
}
