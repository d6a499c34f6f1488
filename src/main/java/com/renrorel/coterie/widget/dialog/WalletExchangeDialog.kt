package com.renrorel.coterie.widget.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.RechargeItem
import com.renrorel.coterie.utils.ToastUtils

/**
 * Exchanges part of the withdrawable balance for coins: the server's recharge items, one row each
 * (coins, price); a row that costs at most [setMaxAmount] hands its item id (what
 * WalletRequest.exchangeMoney takes) to the exchange listener and closes the dialog, a dearer one
 * shows a warning.
 */
class WalletExchangeDialog : BaseFragmentDialog() {

    private var maxAmount = 0
    private var exchangeListener: ((Double) -> Unit)? = null
    private var list: LinearLayout? = null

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

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RechargeDialog.itemsPage(this, inflater, getString(R.string.wallet_exchange_title),
            getString(R.string.wallet_exchange_hint, com.renrorel.coterie.api.request.MoneyFormatter.format(maxAmount.toDouble()))) { list, items ->
            this.list = list
            showItems(inflater, items)
        }

    private fun showItems(inflater: LayoutInflater, items: List<RechargeItem>) {
        val list = list ?: return
        list.removeAllViews()
        items.forEach { item ->
            val row = RechargeDialog.itemRow(inflater, list, item)
            row.setOnClickListener {
                if (item.amount * 100 > maxAmount) { // the item costs yuan, the wallet counts fen
                    ToastUtils.show(getString(R.string.warning_pay_money))
                    return@setOnClickListener
                }
                exchangeListener?.invoke(item.id)
                dismissAllowingStateLoss()
            }
            list.addView(row)
        }
    }

    override fun onDestroyView() {
        list = null
        super.onDestroyView()
    }
}
