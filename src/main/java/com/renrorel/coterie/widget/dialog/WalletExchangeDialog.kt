package com.renrorel.coterie.widget.dialog

import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.utils.ToastUtils

/**
 * Exchanges part of the withdrawable balance: an amount from 1 up to [setMaxAmount]; a valid one
 * goes to the exchange listener and closes the dialog, any other shows a warning.
 */
class WalletExchangeDialog : BaseFragmentDialog() {

    private var maxAmount = 0
    private var exchangeListener: ((Double) -> Unit)? = null

    init {
        setDialogWidth(ViewGroup.LayoutParams.MATCH_PARENT)
        setDialogGravity(Gravity.BOTTOM)
    }

    fun setMaxAmount(max: Int) {
        maxAmount = max
    }

    fun setOnExchange(listener: (Double) -> Unit) {
        exchangeListener = listener
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val pad = dpToPx(context, 16f)
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            setBackgroundResource(R.color.color_FFFFFF)
        }
        root.addView(AppCompatTextView(context).apply {
            setText(R.string.wallet_exchange_title)
            textSize = 17f
        })
        val input = AppCompatEditText(context).apply {
            hint = getString(R.string.wallet_exchange_hint, maxAmount)
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        root.addView(input)
        root.addView(AppCompatTextView(context).apply {
            setText(R.string.confirm)
            gravity = Gravity.CENTER
            setPadding(pad, pad / 2, pad, pad / 2)
            setOnClickListener {
                val amount = input.text?.toString()?.toIntOrNull() ?: 0
                if (amount <= 0 || amount > maxAmount) {
                    ToastUtils.show(getString(R.string.warning_pay_money))
                    return@setOnClickListener
                }
                exchangeListener?.invoke(amount.toDouble())
                dismissAllowingStateLoss()
            }
        })
        return root
    }
}
