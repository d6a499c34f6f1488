package com.renrorel.coterie.widget.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.widget.RMBView

/**
 * The pay sheet: a title, an optional tip, the price and the two ways to pay it (from the wallet
 * or online). Paying hands the split to the listener as (from wallet, online); the caller
 * then orders it from the server, and an online order goes to the payment stand-ins, which answer
 * unpaid.
 */
class PayDialog : BaseFragmentDialog() {

    /** What is to be paid: whole coins (a tip, a page's token), or yuan for a fee ([coins] false). */
    class PayInfo(var price: Int = 0, var coins: Boolean = true)

    val payInfo = PayInfo()
    private var title: String? = null
    private var tips: String? = null
    private var byWallet = false
    private var payListener: ((fromWallet: Int, online: Int) -> Unit)? = null
    private var dismissListener: ((dialog: PayDialog, paid: Boolean) -> Unit)? = null
    private var paid = false

    init {
        setDialogWidth(ViewGroup.LayoutParams.MATCH_PARENT)
        setDialogGravity(Gravity.BOTTOM)
    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun setTips(tips: String) {
        this.tips = tips
    }

    fun setOnPayListener(listener: (fromWallet: Int, online: Int) -> Unit) {
        payListener = listener
    }

    /** Runs on every dismissal, paid or not. */
    fun onDismiss(listener: (dialog: PayDialog, paid: Boolean) -> Unit) {
        dismissListener = listener
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val pad = dpToPx(context, 16f)
        val root = dialogColumn(context, pad, title.orEmpty())
        tips?.let { root.addView(AppCompatTextView(context).apply { text = it }) }
        root.addView(if (payInfo.coins) AppCompatTextView(context).apply { text = getString(R.string.pay_dialog_coins, payInfo.price) }
            else RMBView(context).apply { setPrice(payInfo.price.toString()) })
        val choices = RadioGroup(context)
        val online = RadioButton(context).apply {
            id = View.generateViewId()
            setText(R.string.pay_dialog_online)
        }
        val wallet = RadioButton(context).apply {
            id = View.generateViewId()
            setText(R.string.pay_dialog_by_wallet)
        }
        choices.addView(online)
        choices.addView(wallet)
        choices.check(if (byWallet) wallet.id else online.id)
        choices.setOnCheckedChangeListener { _, checkedId -> byWallet = checkedId == wallet.id }
        root.addView(choices)
        root.addView(dialogButton(context, pad, getString(R.string.pay_dialog_pay)) { pay() }.apply { gravity = Gravity.CENTER })
        return root
    }

    private fun pay() {
        val price = payInfo.price
        paid = true
        if (byWallet) payListener?.invoke(price, 0) else payListener?.invoke(0, price)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissListener?.invoke(this, paid)
    }

    companion object {
        fun newInstance() = PayDialog()
    }
}
