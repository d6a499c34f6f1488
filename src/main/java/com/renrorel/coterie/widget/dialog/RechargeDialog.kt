package com.renrorel.coterie.widget.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.LiveDataCache
import com.renrorel.coterie.api.request.RechargeItem
import com.renrorel.coterie.api.request.RechargeItemCustom
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.card.RechargeItemCustomHolder
import com.renrorel.coterie.widget.card.RechargeItemHolder
import com.renrorel.coterie.api.response.AliPayWarpper
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.network.loadingParams
import com.renrorel.coterie.network.pageParams
import com.renrorel.coterie.network.req.WalletRequest
import com.renrorel.coterie.network.trySubscribe
import com.renrorel.coterie.pay.PayCallback
import com.renrorel.coterie.proxy.payment.PaymentDispatcher
import java.lang.ref.WeakReference

/**
 * Tops up the wallet: the server's recharge items, one row each (tokens, price, offer), and a row
 * for a custom amount; picking an item (or confirming a custom amount) orders it and pays it
 * through Alipay (the payment stand-in, which answers unpaid), and the result shows in a
 * RechargeResultDialog.
 */
class RechargeDialog : BaseFragmentDialog() {

    private var list: LinearLayout? = null
    private val adapter = com.werb.library.MoreAdapter()
    private val keys = listOf("recharge_moeny", "beyond_recharge")

    init {
        setDialogWidth(ViewGroup.LayoutParams.MATCH_PARENT)
        setDialogGravity(Gravity.BOTTOM)
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        itemsPage(this, inflater, getString(R.string.recharge_title)) { list, items -> this.list = list; showItems(inflater, items) }

    /** The server's items and a last row for an amount of the user's own, which a tap opens. */
    private fun showItems(inflater: LayoutInflater, items: List<RechargeItem>) {
        val list = list ?: return
        list.removeAllViews()
        // three to a row, as the holders size them
        val rows = RecyclerView(list.context).apply { layoutManager = GridLayoutManager(context, 3) }
        list.addView(rows)
        adapter.a(RechargeItemHolder::class.java, pick)
        adapter.a(RechargeItemCustomHolder::class.java, pick)
        adapter.a(rows)
        adapter.b(items + RechargeItemCustom())
        // the custom amount as its row checks it: 10..1000000 coins, a hundredth of a yuan each
        keys.forEach { LiveDataCache.removeLiveData(it); LiveDataCache.getLiveData<Any>(it) }
        list.addView(dialogButton(list.context, dpToPx(list.context, 16f), getString(R.string.confirm)) {
            val custom = adapter.a().last() as RechargeItemCustom
            val amount = LiveDataCache.getLiveData<Int>(keys[0]).value
            if (!custom.check) return@dialogButton
            if (LiveDataCache.getLiveData<Boolean>(keys[1]).value == true || amount == null) {
                ToastUtils.show(getString(R.string.withdraw_input_right_please))
            } else order(null, amount)
        })
    }

    private val pick = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            val item = adapter.a(position)
            if (item !is RechargeItemCustom) return order((item as RechargeItem).id)
            if (item.check) return
            item.check = true
            adapter.notifyItemChanged(position)
        }
    }

    private fun order(id: Double?, token: Int? = null) {
        WalletRequest.createWxPayOrder(ALIPAY, id, token)
            .compose(pageParams())
            .compose(loadingParams())
            .doOnNext { pay() }
            .trySubscribe(this)
    }

    private fun pay() {
        val activity = activity ?: return
        // The order response carries no order string in the model, so the stand-in gets none.
        PaymentDispatcher.dispatch(AliPayWarpper(WeakReference(activity), "", object : PayCallback {
            override fun onSuccess() = showResult(true)
            override fun onFailure(errorCode: Int) = showResult(false)
            override fun onCancel() {}
            override fun onDismiss() {}
        }))
    }

    private fun showResult(success: Boolean) {
        val manager = parentFragmentManager
        dismissAllowingStateLoss()
        RechargeResultDialog().also { it.success = success }.show(manager, RechargeResultDialog::class.java.simpleName)
    }

    override fun onDestroyView() {
        list = null
        super.onDestroyView()
    }

    companion object {

        /**
         * A page of the server's recharge items: the [title], the [lines] below it and a list; the
         * items come into [show] with that list, while [dialog] is shown.
         */
        fun itemsPage(dialog: BaseFragmentDialog, inflater: LayoutInflater, title: String, vararg lines: String,
                      show: (LinearLayout, List<RechargeItem>) -> Unit): View {
            val context = inflater.context
            val pad = dpToPx(context, 16f)
            val root = dialogColumn(context, pad, title)
            lines.forEach { line -> root.addView(AppCompatTextView(context).apply { text = line }) }
            val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            root.addView(list)
            WalletRequest.getRechargeList()
                .compose(pageParams())
                .compose(loadingParams())
                .doOnNext { show(list, it.items) }
                .trySubscribe(dialog)
            return root
        }

        /** A recharge item's row: the coins, the price and the offer. */
        fun itemRow(inflater: LayoutInflater, list: ViewGroup, item: RechargeItem): View =
            inflater.inflate(R.layout.layout_recharge_item, list, false).apply {
                findViewById<AppCompatTextView>(R.id.virtualMoney).text = item.token.toInt().toString()
                findViewById<AppCompatTextView>(R.id.realMoney).text =
                    context.getString(R.string.recharge_item_real_money, item.amount.toString())
                findViewById<AppCompatTextView>(R.id.recharge_present).text = item.offer_content.orEmpty()
            }

        /** The pay way of an Alipay order. */
        const val ALIPAY = 1
    }
}
