package com.renrorel.coterie.ui.home.coterie.feed

import android.graphics.Rect
import android.graphics.Typeface
import android.os.MessageQueue
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import com.google.gson.Gson
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.extension.addFirstItem
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.formatDate
import com.renrorel.coterie.extension.getViewModelV2
import com.renrorel.coterie.extension.replaceIdentifier
import com.renrorel.coterie.extension.setVisible as visibleIf
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.Error
import com.renrorel.coterie.model.KindMode
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.model.handle
import com.renrorel.coterie.network.bind
import com.renrorel.coterie.network.req.PaymentReq
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.editor.viewmodel.TopicEditorRepository
import com.renrorel.coterie.NewHomeActivity as MainActivity
import com.renrorel.coterie.ui.home.coterie.live.LiveRepository
import com.renrorel.coterie.ui.home.coterie.live.LiveViewModel
import com.renrorel.coterie.ui.home.coterie.setting.CoterieUserListActivity
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.ArrowTagSpan
import com.renrorel.coterie.widget.AvatarsView
import com.renrorel.coterie.widget.DESView
import com.renrorel.coterie.widget.FloatDESView
import com.renrorel.coterie.widget.ShareTopicDialog
import com.renrorel.coterie.widget.dialog.AskDialog
import com.werb.library.a_2
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_coterie.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import retrofit2.Response
import java.lang.ref.WeakReference

class CoterieFragment : AppBaseFragment(),
    DESView.SortChangeListener,
    FloatDESView.PosListener,
    ShareTopicDialog.ShareGroupCompanion.ShareClickListener,
    CoroutineScope by MainScope() {

    private lateinit var identifier: String


    private lateinit var editorViewModel2: TopicEditorRepository


    private var feedLoaded: Boolean = false


    /**
     * Built on first access. identifier must already be set and the host activity must be a
     * MainActivity, or this throws.
     */
    private val coterieOperationViewModel by lazy<LiveViewModel> {
        getViewModelV2(requireActivity()) {
            LiveViewModel(
                LiveRepository((activity as MainActivity).disposables),
                identifier
            )
        }
    }

    private val adapter = a_2()

    /**
     * Property initializers run in declaration order, so adapter must stay declared above this
     * line or FeedListener would receive null.
     */
    private val feedListener = FeedListener(adapter, this)

    private var stateFlag: Boolean = false

    private fun updatePayNotice(res: CoterieDetailResponse) {
        val space = res.space
        if (space?.kind == KindMode.pay.name) {
            // Admins get the renewal notice and members get the expiry notice. When me is null,
            // nothing is added for a paid space.
            if (res.me?.role == UserRole.admin) {
                //管理员
                space?.membership_fee?.let { fee ->
                    //付费设定后
                    if (space.expire_inform) {
                        //空间即将到期
                        val message = String.format(
                            stringOf(R.string.coterie_admin_notice_pay_expire),
                            formatDate(fee.amount),
                            formatDate(fee.amount)
                        )
                        val spannableString = SpannableString(message)

                        val resDrawable =
                            drawableOf(MyApp.instance, R.drawable.svg_pay_continue_arrow)
                        // A drawable drawn inside a span needs explicit bounds. This uses its
                        // intrinsic size.
                        resDrawable.setBounds(
                            0,
                            0,
                            resDrawable.intrinsicWidth,
                            resDrawable.intrinsicHeight
                        )
                        val tag = ArrowTagSpan(
                            tagDrawable = resDrawable,
                            gapWidth = dpToPx(5f),
                            bgColor = colorOf(R.color.color_F3AB36),
                            textColor = colorOf(R.color.white_card_bg),
                            textSize = dpToPx(12f),
                            tagHeight = dpToPx(4f),
                            padding = Rect(dpToPx(8f), dpToPx(4f), dpToPx(16f), dpToPx(4f))
                        )
                        // The formatted message must contain the go_check text. Otherwise indexOf
                        // returns -1 and setSpan throws. The tag runs from that text to the end of
                        // the message.
                        spannableString.setSpan(
                            tag,
                            spannableString.indexOf(stringOf(MyApp.instance, R.string.go_check)),
                            spannableString.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        spannableString.setSpan(object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                // The whole confirmation chain runs on the main thread because it
                                // shows dialogs through childFragmentManager. The first dialog
                                // hands its emitter to PayContinueAction and PayStopAction.
                                Observable.create<Boolean> {
                                    //第一次 凭借确认
                                    val dialog = AskDialog.newInstance()
                                    dialog.title = stringOf(R.string.please_confirm_coterie_pay_service_title)
                                    dialog.setPositiveButton(
                                        stringOf(R.string.continue_pay_service),
                                        PayContinueAction(it)
                                    )
                                    dialog.setNegativeButton(
                                        stringOf(R.string.stop_pay_service),
                                        PayStopAction(it)
                                    )
                                    dialog.show(childFragmentManager, AskDialog::class.java.simpleName)
                                }.subscribeOn(AndroidSchedulers.mainThread())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .flatMap<Boolean> { res ->
                                        //再次确认
                                        Observable.create<Boolean> {
                                            // A true from the first dialog passes straight
                                            // through. Any other answer asks a second time, and
                                            // only PayConfirmAction can emit from there.
                                            if (res) {
                                                it.onNext(true)
                                            } else {
                                                val dialog = AskDialog.newInstance()
                                                dialog.title = stringOf(R.string.please_confirm_coterie_pay_service_again_title)
                                                dialog.setNegativeButton(stringOf(R.string.cancel))
                                                dialog.setPositiveButton(
                                                    stringOf(R.string.confirm),
                                                    PayConfirmAction(it)
                                                )
                                                dialog.show(childFragmentManager, AskDialog::class.java.simpleName)
                                            }
                                        }
                                    }.observeOn(Schedulers.io())
                                    .flatMap<Response<Void>> {
                                        // Reached on the io scheduler: true requests payAuth and
                                        // false requests discardAuthority for this identifier.
                                        if (it) {
                                            //支付
                                            PaymentReq.payAuth(identifier)
                                        } else {
                                            //不支付
                                            PaymentReq.discardAuthority(identifier)
                                        }
                                    }.observeOn(AndroidSchedulers.mainThread())
                                    .subscribe({
                                        // isSuccessful covers 2xx responses only. Any other status
                                        // falls to the error-body parsing below.
                                        if (it.isSuccessful) {
                                            //操作成功,隐藏
                                            adapter.a().filterIsInstance<SpannableString>()
                                                .forEach { adapter.c(it) }
                                        } else {
                                            // A missing body, a body Gson maps to null, or
                                            // unparsable JSON shows no toast. A parse failure is
                                            // only printed.
                                            it.errorBody()?.string()?.let {
                                                try {
                                                    Gson().fromJson<Error>(
                                                        it,
                                                        Error::class.java
                                                    )?.also { error ->
                                                        error.handle(identifier)
                                                        ToastUtils.show(error.error.message)
                                                    }
                                                } catch (e: Exception) {
                                                    e.printStackTrace()
                                                }

                                            }
                                        }
                                    }, ErrorRethrowConsumer)
                                    .bind(this@CoterieFragment)
                            }


                        }, spannableString.indexOf(stringOf(MyApp.instance, R.string.go_check)), spannableString.indexOf(stringOf(MyApp.instance, R.string.go_check)) + stringOf(MyApp.instance, R.string.go_check).length
                            , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        // The notice is inserted as the first adapter item.
                        adapter.addFirstItem(spannableString)
                    } else {
                        adapter.a().filterIsInstance<SpannableString>().forEach {
                            adapter.c(it)
                        }
                    }
                }
            } else if (res.me != null) {
                //普通成员
                space?.membership_fee?.let {
                    if (res.me?.expired == true) {
                        //显示提示
                        val message = String.format(
                            stringOf(R.string.coterie_member_notice_pay_expire),
                            formatDate(res.me?.expire_ts ?: 0),
                            res.missed_topics_count.toString()
                        )
                        val spannableString = SpannableString(message)
                        // The message must contain a newline. The bold and colour spans cover the
                        // last line, including that newline.
                        spannableString.setSpan(
                            StyleSpan(Typeface.BOLD),
                            spannableString.lastIndexOf("\n"),
                            spannableString.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        spannableString.setSpan(
                            ForegroundColorSpan(colorOf(R.color.color_D68C13)),
                            spannableString.lastIndexOf("\n"),
                            spannableString.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        adapter.addFirstItem(spannableString)


                    } else {
                        adapter.a().filterIsInstance<SpannableString>().forEach {
                            adapter.c(it)
                        }
                    }
                }
            }
        } else {
            // For spaces that are not the paid kind, only the deadline alert is shown. It appears
            // as a single-button dialog.
            if (res.me?.deadline_alert == true) {
                space?.membership_fee?.let { fee ->
                    val dialog = AskDialog.newInstance()
                    dialog.title =
                        String.format(
                            stringOf(R.string.has_stop_coterie_pay_service_title),
                            formatDate(fee.amount)
                        )
                    dialog.setSingleButton(true)
                    dialog.setPositiveButton(
                        stringOf(R.string.ok),
                        ConfirmDeadlineAction(fee, this@CoterieFragment, res)
                    )
                    dialog.show(childFragmentManager, AskDialog::class.java.simpleName)
                }
            }
        }
    }

    private fun bindMembers(it: CoterieDetailResponse) {
        //note binding  members
        usersLayout.setEnableStatus(it.space?.blocked ?: false)
        usersLayout.update(
            it.latest_members,
            AvatarsView.defaultMode,
            it
        )
        (usersLayout.getChildAt(usersLayout.childCount - 1) as? LinearLayout)?.setOnClickListener(
            AvatarClickListener(this)
        )

        // A null users_count is formatted as the text "null".
        spaceUserCount.text = replaceIdentifier(
            getString(
                R.string.space_user_count, it.space?.users_count.toString()
            ), identifier
        )

        userLevelExpTips.text = replaceIdentifier(
            userLevelExpTips.text.toString(), identifier
        )

        spaceUserCount.setOnClickListener {
            CoterieUserListActivity.start(requireActivity(), identifier = identifier, showAll = true)
        }

        // The layout's visibility follows the negation of LogUtils.isEnabled().
        spaceMemberLayout visibleIf !(LogUtils.isEnabled())
    }

    private fun toggleLabelVisibility(labels: List<Label>) {
        // Zero or one label hides both the flow layout and its divider.
        if (labels.size < 2) {
            multiFlowLayout.visibility = View.GONE
            tabLabelDivider.visibility = View.GONE
        } else {
            multiFlowLayout.visibility = View.VISIBLE
            tabLabelDivider.visibility = View.VISIBLE
        }
    }

    companion object Factory {
        fun create(): CoterieFragment {
            val fragment = CoterieFragment()
            return fragment
        }

        class FragmentIdleHandler(private val fragmentRef: WeakReference<CoterieFragment>) :
            MessageQueue.IdleHandler {
            override fun queueIdle(): Boolean {
                Log.d("CoterieFragment", "queueIdle")
                fragmentRef.get()?.refreshCoterieDetail()
                // Returning false unregisters this handler after its first run, so each
                // registration triggers one refresh. The WeakReference keeps the queue from
                // holding the fragment alive, and nothing happens if the fragment has already been
                // collected.
                return false
            }
        }
    }
}
