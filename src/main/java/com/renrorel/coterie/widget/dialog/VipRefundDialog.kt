/*
 * Shows a full-width dialog anchored to the bottom of the screen with VIP refund details, in one
 * of two layouts chosen by allowRefund. The caller sets the public fields before the view is
 * created, because onViewCreated reads them once to fill the text views and hide or wire the
 * controls. In the refund layout, the go-refund button passes refundId to the activity-scoped
 * VipViewModel's bindNumber. The dialog then observes that view model's numberResult and dismisses
 * itself once it reports true.
 */
package com.renrorel.coterie.widget.dialog

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPxFloat as dp
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.roundedDrawable as roundedBackground
import com.renrorel.coterie.extension.stringOf as stringRes
import com.renrorel.coterie.ui.home.coterie.setting.viewmodel.VipViewModel
import com.renrorel.coterie.widget.ClickTextView
import com.renrorel.coterie.widget.OffsetImageSpan

class VipRefundDialog : BaseFragmentDialog() {
    var allowRefund = false
    var refundNote = ""
    var refundId = ""
    var refundBiText = ""

    init {
        setDialogWidth(ViewGroup.LayoutParams.MATCH_PARENT)
        setDialogGravity(Gravity.BOTTOM)
    }

    /**
     * Scoped to the activity rather than this fragment, so the dialog shares one VipViewModel with
     * the activity; it is created lazily on first use, which must happen while the fragment is
     * attached.
     */
    private val vipViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(VipViewModel::class.java)
    }

    companion object Factory {
        fun create() = VipRefundDialog()
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_vip_refund, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only the top corners are rounded
        view.findViewById<ConstraintLayout>(ViewIds.vipRefundRoot).background =
            requireContext().roundedBackground(
                floatArrayOf(
                    10f.dp,
                    10f.dp,
                    10f.dp,
                    10f.dp,
                    0f,
                    0f,
                    0f,
                    0f
                ),
                colorOf(R.color.white_card_bg)
            )

        // In the refund layout the tip, body, icon line and button are all shown; otherwise only
        // the tip is kept, with extra text.
        if (allowRefund) {
            view.findViewById<ClickTextView>(ViewIds.tvAllowRefundTip).text =
                stringRes(R.string.refund_vip_tip)
            view.findViewById<AppCompatTextView>(ViewIds.tvRefundBody).text =
                stringRes(R.string.vip_refund_sub_title)

            // indexOf finds the first '#', so if refundBiText already contains one, the icon lands
            // there instead; for "abc" the span covers index 3 to 4.
            val boolRefund = "$refundBiText#"
            val refundBiContent = SpannableString(boolRefund)
            // The trailing "#" is replaced by the shell icon
            requireContext().drawableOf(R.drawable.ic_uvw_shell)?.apply {
                // The drawable needs bounds before an ImageSpan can draw it; here it is an 18dp
                // square. If drawableOf returns null, the text keeps the literal '#'.
                setBounds(0, 0, 18f.dpToPx(), 18f.dpToPx())
                refundBiContent.setSpan(
                    OffsetImageSpan(this, 17),
                    refundBiContent.indexOf("#"),
                    refundBiContent.indexOf("#") + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            view.findViewById<AppCompatTextView>(ViewIds.tvRefundBi).text = refundBiContent
            view.findViewById<AppCompatTextView>(ViewIds.tvGoRefund)
                .setOnClickListener {
                    vipViewModel.bindNumber(refundId)
                }
        } else {
            // The two line separators, padded with spaces, leave a blank line between the two tip
            // strings.
            view.findViewById<ClickTextView>(ViewIds.tvAllowRefundTip).text =
                stringRes(R.string.refund_vip_tip) + " ${System.lineSeparator()} " + "${System.lineSeparator()} " + stringRes(
                    R.string.refund_vip_tip2
                )
            view.findViewById<AppCompatTextView>(ViewIds.tvRefundBody).visibility = View.GONE
            view.findViewById<AppCompatTextView>(ViewIds.tvRefundBi).visibility = View.GONE
            view.findViewById<AppCompatTextView>(ViewIds.tvGoRefund).visibility = View.GONE
            // The bottom view is hidden along with the refund views.
            view.findViewById<View>(ViewIds.viewVipBottom).visibility = View.GONE
        }

        view.findViewById<View>(ViewIds.viewClose).setOnClickListener {
            dismissAllowingStateLoss()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Observing with the fragment as owner ties the subscription to its lifecycle. Only an
        // explicit true dismisses; false and null leave the dialog open.
        vipViewModel.numberResult.observe(this, Observer {
            if (it == true) {
                dismissAllowingStateLoss()
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
