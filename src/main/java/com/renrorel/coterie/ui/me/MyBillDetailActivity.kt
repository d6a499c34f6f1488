/*
 * Shows the details of one bill. onCreate reads a Bill from the "bill" intent extra and passes it
 * to bindBill. bindBill fills the amount header and a secondary status line, then rebuilds the
 * `layout` container as detail rows plus one trailing action row. The action row is chosen from
 * refund_status, associated_number and refunded_at. Apply-refund opens VipRefundDialog, while the
 * refund-record and original-bill rows fetch the linked bill through
 * walletViewModel.loadBillDetail and rebind the screen with it. A true value from
 * vipViewModel.numberResult shows a toast and reloads the starting bill by its number.
 */
package com.renrorel.coterie.ui.me

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.DateUtils
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.model.po.Bill
import com.renrorel.coterie.model.po.RefundStatus
import com.renrorel.coterie.model.vo.BillDetail
import com.renrorel.coterie.network.viewmodel.WalletViewModel
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.home.coterie.setting.viewmodel.VipViewModel
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.utils.formatHundredths as formatMoney
import com.renrorel.coterie.widget.dialog.VipRefundDialog
import kotlinx.android.synthetic.main.activity_my_bill_detail.*
import kotlin.math.absoluteValue

class MyBillDetailActivity : AppBaseActivity() {
    companion object {


        /**
         * Puts the bill into the intent under "bill", the key onCreate reads with
         * getSerializableExtra, and pairs the launch with a slide animation that finish reverses.
         */
        fun start(activity: Activity?, bill: Bill) {
            val intent = Intent(activity, MyBillDetailActivity::class.java)
            intent.putExtra("bill", bill)
            activity?.startActivity(intent)
            activity?.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }

    /**
     * Both view models are obtained lazily from providers scoped to this activity, so each is
     * created on first use.
     */
    private val vipViewModel by lazy {
        ViewModelProviders.of(this)
            .get(VipViewModel::class.java)
    }

    private val walletViewModel: WalletViewModel by lazy {
        ViewModelProvider(this)
            .get(WalletViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_bill_detail)
        midTitle.setText(R.string.bill_detail)
        toolbar.setNavigationIcon(R.drawable.svg_back)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        // The cast is nullable. Without the extra, bill is null, bindBill returns at once, and the
        // refund observer below has no number to reload.
        val bill = intent.getSerializableExtra("bill") as Bill?
        bindBill(bill)

        // Only a value of true reacts. False or null emissions are ignored.
        vipViewModel.numberResult.observe(this, Observer {
            if (it == true) {
                ToastUtils.show(getStringRes(this, R.string.refund_succeed))
                // After a successful refund, reload the bill and rebind the loaded one
                bill?.number?.also { number ->
                    walletViewModel.loadBillDetail(number) {
                        // The view is rebuilt from the bill passed to this callback.
                        bindBill(it)
                    }
                }
            }
        })
    }

    /**
     * Returns silently on null. Because it clears and refills `layout`, it can be called again for
     * a reloaded or linked bill without stacking rows.
     */
    private fun bindBill(bill: Bill?) {
        bill ?: return
        val total = formatMoney(bill.total)
        // The sign is taken from the raw total. For example, "1500" parses to 1500 and is
        // positive, so the text is "+" followed by the formatted value in the first color.
        // "-3000", or a non-integer such as "12.5" (toIntOrNull gives null, then 0), falls into
        // the else branch with no plus sign.
        if ((bill.total.toIntOrNull() ?: 0) > 0) {
            utopiaMoney1.text = "+$total"
            utopiaMoney1.setTextColor(getColorRes(this, R.color.color_0CD0B4))
        } else {
            utopiaMoney1.text = total
            utopiaMoney1.setTextColor(getColorRes(this, R.color.colorAccent))
        }
        // account_type is compared with the localized text of the resource. Any other value,
        // including null, gets the second label and icon.
        if (bill.account_type == getStringRes(this, R.string.utopia_bi)) {
            utopiaMoney1TypeTv.text = getStringRes(this, R.string.utopia_bi)
            utopiaMoney1TypeIv.setImageResource(R.drawable.ic_uvw_coin)
        } else {
            utopiaMoney1TypeTv.text = getStringRes(this, R.string.utopia_bei)
            utopiaMoney1TypeIv.setImageResource(R.drawable.ic_uvw_shell)
        }
        // The secondary line checks sources in order: withdraw_status; then other_total and
        // other_account_type, both of which must be non-empty; then a non-empty refunded_status.
        // When none applies, the row becomes INVISIBLE, so it keeps its space in the layout.
        val withDrawStatus = bill.withdraw_status
        if (withDrawStatus != null) {
            utopiaMoney2LL.visibility = View.VISIBLE
            utopiaMoney2Type.text = bill.withdraw_status
        } else {
            val otherBiMoney = bill.other_total
            val otherBiType = bill.other_account_type
            if (otherBiMoney != null && otherBiMoney.isNotEmpty() && otherBiType != null && otherBiType.isNotEmpty()) {
                utopiaMoney2LL.visibility = View.VISIBLE
                utopiaMoney2.visibility = View.VISIBLE
                utopiaMoney2.text = formatMoney(otherBiMoney)
                utopiaMoney2.setTextColor(getColorRes(this, R.color.colorAccent))
                utopiaMoney2Type.text = otherBiType
            } else {
                val refundExchange = bill.refunded_status
                if (refundExchange != null && refundExchange.isNotEmpty()) {
                    utopiaMoney2LL.visibility = View.VISIBLE
                    utopiaMoney2.visibility = View.GONE
                    utopiaMoney2Type.text = refundExchange
                } else {
                    utopiaMoney2LL.visibility = View.INVISIBLE
                }
            }
        }

        // Clears any rows left by an earlier bind before the rows below are appended in order.
        layout.removeAllViews()

        addDetailItem(BillDetail(getStringRes(this, R.string.bill_type), bill.business_type))
        // updated_at is scaled by 1000 before formatting, so a value of 1 reaches
        // DateUtils.formatTime as 1000.
        addDetailItem(
            BillDetail(
                getStringRes(this, R.string.bill_time),
                DateUtils.formatTime(bill.updated_at * 1000)
            )
        )

        // Prefer the withdraw number when present
        val no = bill.withdraw_number?.takeIf {
            // takeIf drops an empty string, and run yields withdraw_number itself. So
            // withdraw_number "W1" shows "W1", while "" or null falls back to bill.number.
            it.isNotEmpty()
        }?.run {
            bill.withdraw_number
        } ?: bill.number

        addDetailItem(BillDetail(getStringRes(this, R.string.bill_no), no))
        addDetailItem(BillDetail(getStringRes(this, R.string.bill_desc), bill.remarks ?: ""))

        if (bill.refund_status == RefundStatus.in_refund_deadline.name ||
            bill.refund_status == RefundStatus.out_refund_deadline.name
        ) {
            addApplyRefundItem(bill)
        } else if (bill.associated_number == null) {
            // With attachToRoot true, inflate returns `layout` itself, so these lookups search the
            // whole container. This is the only row of this layout in it, so they reach the new
            // row, which stays without title or text.
            LayoutInflater.from(this).inflate(R.layout.layout_bill_detail_bill_item, layout, true)
                .run {
                    findViewById<View>(ViewIds.billDivider).visibility = View.INVISIBLE
                    findViewById<AppCompatImageView>(ViewIds.billArrow).visibility = View.INVISIBLE
                }
        } else {
            // A refunded bill links to its refund record with the refund time. Otherwise the row
            // links to the original bill.
            val refundedAt = bill.refunded_at
            if (refundedAt != null) {
                addRefundItem(
                    BillDetail(
                        getStringRes(this, R.string.refund_record),
                        getStringRes(this, R.string.refunded)
                    ),
                    bill.associated_number,
                    refundedAt
                )
            } else {
                addBillItem(
                    BillDetail(
                        getStringRes(this, R.string.original_bill),
                        getStringRes(this, R.string.view_original_bill)
                    ), bill.associated_number
                )
            }
        }
    }

    private fun addDetailItem(
        detail: BillDetail
    ) {
        // Inflated detached with `layout` as parent for layout params, then added, so each call
        // appends one title and description row.
        LayoutInflater.from(this).inflate(R.layout.layout_bill_detail_item, layout, false).run {
            findViewById<AppCompatTextView>(ViewIds.title).text = detail.title
            findViewById<AppCompatTextView>(ViewIds.desc).text = detail.desc
            layout.addView(this)
        }
    }

    private fun addBillItem(
        detail: BillDetail,
        associatedNumber: String?
    ) {
        // Inflated without attaching, so view is the item itself and is added explicitly. The
        // lookups and the listener apply to the item.
        val view =
            LayoutInflater.from(this).inflate(R.layout.layout_bill_detail_bill_item, layout, false)
        layout.addView(view)
        view.findViewById<AppCompatTextView>(ViewIds.billTitle).text = detail.title
        view.findViewById<AppCompatTextView>(ViewIds.billDesc).text = detail.desc
        view.setOnClickListener {
            // A null associated number makes the tap do nothing. The callback clears the container
            // before rebinding with the linked bill.
            associatedNumber?.also { relationNumber ->
                walletViewModel.loadBillDetail(relationNumber) {
                    layout.removeAllViews()
                    bindBill(it)
                }
            }
        }
    }

    private fun addApplyRefundItem(bill: Bill) {
        // Because attachToRoot is true, view is the `layout` container, so the title lookup finds
        // the new row and the click listener below is set on the container.
        val view =
            LayoutInflater.from(this).inflate(R.layout.layout_bill_detail_bill_item, layout, true)
        view.findViewById<AppCompatTextView>(ViewIds.billTitle).text =
            getStringRes(this, R.string.apply_refund)
        view.setOnClickListener {

            // The dialog is shown through the activity's fragment manager, tagged with its class
            // simple name. refundId is the bill number, and refundNote falls back to "" when
            // vip_month_num is null.
            supportFragmentManager.apply {
                VipRefundDialog.create().run {
                    refundId = bill.number
                    val refundNote = bill.vip_month_num ?: ""
                    this.refundNote = refundNote
                    // "-3000" (hundredths) becomes "30". A total that is not a whole number, or is
                    // null, shows "0".
                    val refoundBiText = bill.total.toIntOrNull()?.absoluteValue?.div(100)?.toString() ?: "0"
                    refundBiText = refoundBiText
                    allowRefund = bill.refund_status == RefundStatus.in_refund_deadline.name

                    this.show(this@apply, VipRefundDialog::class.java.simpleName)
                }
            }

        }
    }

    private fun addRefundItem(detail: BillDetail, relationNumber: String?, updatedAt: Long) {
        // The run receiver is the `layout` container returned by inflate, so the lookups, the
        // click listener and the divider tint all act on the container.
        LayoutInflater.from(this).inflate(R.layout.layout_bill_detail_refund_item, layout, true)
            .run {
                findViewById<AppCompatTextView>(ViewIds.refundTitle).text = detail.title
                findViewById<AppCompatTextView>(ViewIds.refundDesc).text = detail.desc
                // updatedAt is formatted exactly as passed, without the ×1000 scaling used for
                // updated_at.
                findViewById<AppCompatTextView>(ViewIds.refundTime).text =
                    DateUtils.formatTime(updatedAt)
                this.setOnClickListener {
                    relationNumber?.also { relationNumber ->
                        walletViewModel.loadBillDetail(relationNumber) {
                            layout.removeAllViews()
                            bindBill(it)
                        }
                    }
                }

                // mutate gives this background its own drawable state, so the SRC_IN tint does not
                // spread to other views that share the same drawable. A missing view or background
                // skips the tint.
                findViewById<ImageView>(R.id.bottomDivider)?.background?.mutate()
                    ?.setColorFilter(
                        PorterDuffColorFilter(
                            getColorRes(
                                this@MyBillDetailActivity,
                                R.color.colorCardBgLevel2
                            ), PorterDuff.Mode.SRC_IN
                        )
                    );
            }
    }

    /**
     * Runs the reverse of start's transition and is also called from the toolbar back button.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }
}
