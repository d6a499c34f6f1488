/*
 * Binds one Bill to the bill row: its type, a signed and coloured amount, the account type, a date
 * line with optional remarks, and a second line for refund status or a second amount. Clicking the
 * row asks WalletViewModel for the bill's detail and opens MyBillDetailActivity with what it
 * returns. Views come from a(id), which caches each found view by id in a map it creates when
 * first needed.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import android.text.Html
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.formatDate
import com.renrorel.coterie.extension.colorOf as getColorCompat
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.model.po.Bill
import com.renrorel.coterie.network.viewmodel.WalletViewModel
import com.renrorel.coterie.ui.me.MyBillDetailActivity
import com.renrorel.coterie.utils.formatHundredths as formatMoney
import com.werb.library.c_2

@com.werb.library.link.LayoutID(R.layout.layout_my_bill)
class BillHolder(containerView: View) : c_2<Bill>(containerView) {

  /**
   * Built on first use from the row's context, which must be an AppCompatActivity or the cast
   * fails. ViewModelProvider returns the same WalletViewModel to every holder in that activity.
   */
  private val walletViewModel: WalletViewModel by lazy {
    ViewModelProvider(containerView.context as AppCompatActivity).get(WalletViewModel::class.java)
  }

  override fun a(data: Bill, payloads: List<Any>) {
    b(a())
    val billType = a(ViewIds.billType) as AppCompatTextView
    billType.text = data.business_type

    val money = formatMoney(data.total)
    val total = data.total.toInt()
    // Only a positive total gets a plus sign and color_0CD0B4. Zero takes the else branch, so 0
    // shows unsigned in colorAccent.
    if (total > 0) {
      val billMoney = a(ViewIds.billMoney) as AppCompatTextView
      billMoney.text = "+$money"
      billMoney.setTextColor(getColorCompat(a().context, R.color.color_0CD0B4))

      val billMoneyType = a(ViewIds.billMoneyType) as AppCompatTextView
      billMoneyType.setTextColor(getColorCompat(a().context, R.color.color_0CD0B4))

    } else {
      val billMoney = a(ViewIds.billMoney) as AppCompatTextView
      billMoney.text = money
      billMoney.setTextColor(getColorCompat(a().context, R.color.colorAccent))

      val billMoneyType = a(ViewIds.billMoneyType) as AppCompatTextView
      billMoneyType.setTextColor(getColorCompat(a().context, R.color.colorAccent))
    }

    // Set after the branches, which only change the colour of this view.
    val billMoneyType = a(ViewIds.billMoneyType) as AppCompatTextView
    billMoneyType.text = data.account_type


    // billTimeAndDesc自定义文案处理
    if (!data.remarks.isNullOrEmpty()) {
      val billTimeAndDesc = a(ViewIds.billTimeAndDesc) as AppCompatTextView
      val aim = getStringRes(
        MyApp.instance,
        R.string.bill_time_and_desc
      )
      val time = formatDate(data.updated_at * 1000L)
      // The bill_time_and_desc string must take two arguments, time then remarks. The result is
      // parsed as HTML, so tags in it are rendered rather than shown.
      val add = String.format(aim, time, data.remarks)
      billTimeAndDesc.text = Html.fromHtml(add)
    } else {
      val billTimeAndDesc = a(ViewIds.billTimeAndDesc) as AppCompatTextView
      billTimeAndDesc.text = formatDate(data.updated_at * 1000L)
    }


    // billMoneyDesc
    if (!data.refunded_status.isNullOrEmpty()) {
      val billMoneyDesc = a(ViewIds.billMoneyDesc) as AppCompatTextView
      billMoneyDesc.setVisible(true)
      billMoneyDesc.text = data.refunded_status
      billMoneyDesc.setTextColor(getColorCompat(a().context, R.color.colorAccent))
    } else if (!data.other_total.isNullOrEmpty() && !data.other_account_type.isNullOrEmpty()) {
      val billMoneyDesc = a(ViewIds.billMoneyDesc) as AppCompatTextView
      billMoneyDesc.setVisible(true)
      billMoneyDesc.text = formatMoney(data.other_total) + data.other_account_type
      // Same sign rule as the main amount: a positive other_total uses color_0CD0B4, and zero or
      // below uses colorAccent.
      if (data.other_total.toInt() > 0) {
        billMoneyDesc.setTextColor(getColorCompat(a().context, R.color.color_0CD0B4))
      } else {
        billMoneyDesc.setTextColor(getColorCompat(a().context, R.color.colorAccent))
      }
    } else {
      val billMoneyDesc = a(ViewIds.billMoneyDesc) as AppCompatTextView
      billMoneyDesc.setVisible(false)
    }

    a().setOnClickListener {
      // The detail is fetched by bill number. The callback's result goes to
      // MyBillDetailActivity.start, with the row's context cast to Activity.
      walletViewModel.loadBillDetail(data.number) {
        MyBillDetailActivity.start(a().context as Activity, it)
      }
    }
  }


  private var views: HashMap<Int, View>? = null

  override fun a(id: Int): View? {
    if (views == null) {
      views = HashMap<Int, View>()
    }
    var v: View? = views!![id]
    if (v == null) {
      v = a()?.findViewById(id) ?: return null
      views!![id] = v
    }
    return v
  }
}
