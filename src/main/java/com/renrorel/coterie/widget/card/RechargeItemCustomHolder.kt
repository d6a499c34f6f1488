/*
 * Binds a RechargeItemCustom to a card with an editable amount field, sizing the card, filling the
 * field from the stored token and attaching a fresh TextWatcher that checks each edit. The watcher
 * publishes its result through LiveDataCache under "beyond_recharge" and "recharge_moeny", and it
 * recolors the card and its realMoney label. The watcher is kept in moneyWatcher so the next bind
 * can detach it before setText, and each new watcher is attached only after the field has been
 * filled. data.check decides between two states: the input row shown and focused, or the row
 * hidden, the card greyed and the warning flag reset.
 */
package com.renrorel.coterie.widget.card

import com.renrorel.coterie.extension.screenWidth
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.RechargeItemCustom
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.dpToPx as dpToStrokePx
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.setRoundedBackground as setBackgroundStyle
import com.renrorel.coterie.LiveDataCache
import com.renrorel.coterie.utils.LogUtils as EditorKeyboardUtils
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.formatMoney
import com.renrorel.coterie.utils.stripMoneyFormat
import com.werb.library.c_2
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_recharge_item_custom)
class RechargeItemCustomHolder(containerView: View) : c_2<RechargeItemCustom>(containerView) {

    private val context = containerView.context

    /**
     * Holds the watcher attached by the latest bind. It is null before the first bind, and the
     * next bind uses it to detach that watcher, so only one stays on the field.
     */
    private var moneyWatcher: TextWatcher? = null

    override fun a(data: RechargeItemCustom, payloads: List<Any>) {

        b(a())

        val contentLayoutParams =
            a().findViewById<RelativeLayout>(R.id.content).layoutParams
        // The width is a third of the screen width after subtracting 52, using integer division:
        // with a width of 1080 it is (1080 - 52) / 3 = 342.
        contentLayoutParams.width = (screenWidth(MyApp.instance) - 40 - 12) / 3

        // Assigning the params back through the setter makes the view apply the changed width.
        a().findViewById<RelativeLayout>(R.id.content).layoutParams =
            contentLayoutParams

        // The previous watcher is detached before setText. Otherwise filling in the bound token
        // would run it, posting to LiveDataCache and restyling the card as if the amount had been
        // typed.
        moneyWatcher?.let { a().findViewById<AppCompatEditText>(R.id.virtualMoney).removeTextChangedListener(it) }
        // A token of exactly 0.0 leaves the field empty; any other value goes through formatMoney.
        a().findViewById<AppCompatEditText>(R.id.virtualMoney).setText(if (data.token == 0.toDouble()) "" else
            data.token.toString().formatMoney())

        // Only this bind's watcher captures this variable; each bind creates a new one.
        var amount = ""
        // 点击
        a().findViewById<LinearLayout>(R.id.llVirtual).setOnClickListener {
            LogUtils.showKeyboard(a().findViewById<AppCompatEditText>(R.id.virtualMoney))
        }
        // 自定义金额监听
        moneyWatcher = object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    // An empty field resets the label with "0" and returns early, so nothing is
                    // posted and the background stays as it was.
                    if (s.isEmpty()) {
                        a().findViewById<AppCompatTextView>(R.id.realMoney).text =
                                R.string.recharge_item_real_money.getStringRes()
                                    .format("0")
                        return
                    }
                    // s为用户输入的金额
                    amount = s.toString().stripMoneyFormat()
                    // The stripped string is read as an Int. For "500", the value lies in
                    // 10..1000000, so beyond_recharge becomes false and 500 is posted as
                    // recharge_moeny. For "5", the value falls below the range and takes the
                    // warning branch.
                    if (amount.toInt() in 10..1000000) {
                        LiveDataCache.postValue("beyond_recharge", false)
                        LiveDataCache.postValue("recharge_moeny", amount.toInt())
                        a().findViewById<RelativeLayout>(R.id.content)
                            .setBackgroundResource(R.drawable.recharge_item_bg_new_red)
                        // The label shows the typed amount divided by 100: 500f / 100 gives "5.0"
                        // before formatMoney.
                        a().findViewById<AppCompatTextView>(R.id.realMoney).text =
                                R.string.recharge_item_real_money.getStringRes()
                                    .format(((amount.toFloat()) / 100).toString().formatMoney())

                    } else {
                        // 提示警告
                        a().findViewById<RelativeLayout>(R.id.content).setBackgroundStyle(
                            context.dpToPx(6f),
                            context.dpToStrokePx(1f),
                            R.color.color_FFC105.getColorRes()
                        )
                        // Out of range, only the flag is posted, and no new recharge_moeny value
                        // is sent. The label still shows the amount divided by 100.
                        LiveDataCache.postValue("beyond_recharge", true)
                        a().findViewById<AppCompatTextView>(R.id.realMoney).text =
                                R.string.recharge_item_real_money.getStringRes()
                                    .format(((amount.toFloat()) / 100).toString().formatMoney())
                    }
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }
            }
        // This is attached only after the setText above, so the initial fill never triggers it.
        a().findViewById<AppCompatEditText>(R.id.virtualMoney).addTextChangedListener(moneyWatcher)

        // The bound data.amount is shown as it is, with no division by 100. This text stays until
        // an edit reaches the watcher.
        a().findViewById<AppCompatTextView>(R.id.realMoney).text =
                R.string.recharge_item_real_money.getStringRes()
                    .format(data.amount.toString().formatMoney())
        // A null or blank offer_content hides the badge with INVISIBLE, which keeps its space in
        // the layout.
        if (data.offer_content.isNullOrBlank()) {
            a().findViewById<AppCompatTextView>(R.id.recharge_present).visibility = View.INVISIBLE
        } else {
            a().findViewById<AppCompatTextView>(R.id.recharge_present).visibility = View.VISIBLE
            a().findViewById<AppCompatTextView>(R.id.recharge_present).text = data.offer_content
        }
        if (data.check) {
            // Focus is requested first. showSoftInput is posted to the field, so it runs after
            // this bind returns, on a later pass of the message queue.
            a().findViewById<AppCompatEditText>(R.id.virtualMoney).requestFocus()
            a().findViewById<AppCompatEditText>(R.id.virtualMoney).post {
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .showSoftInput(
                        a().findViewById<AppCompatEditText>(R.id.virtualMoney),
                        InputMethodManager.SHOW_FORCED
                    )
            }
            a().findViewById<LinearLayout>(R.id.llVirtual).visibility = View.VISIBLE
            a().findViewById<AppCompatTextView>(R.id.realMoney).visibility = View.VISIBLE
            a().findViewById<AppCompatTextView>(R.id.defaultText).visibility = View.INVISIBLE
            a().findViewById<RelativeLayout>(R.id.content)
                .setBackgroundResource(R.drawable.recharge_item_bg_new_red)

        } else {
            // 灰色按钮无法输入，无法弹起键盘
            a().findViewById<AppCompatEditText>(R.id.virtualMoney).post {
                EditorKeyboardUtils.hideKeyboard(a().findViewById<AppCompatEditText>(R.id.virtualMoney))
            }
            // This clears any true value that an out-of-range edit posted earlier, so an unchecked
            // card never leaves the warning set.
            LiveDataCache.postValue("beyond_recharge", false)
            // INVISIBLE keeps the space of the row and the label, so switching state does not
            // change the card's size.
            a().findViewById<LinearLayout>(R.id.llVirtual).visibility = View.INVISIBLE
            a().findViewById<AppCompatTextView>(R.id.realMoney).visibility = View.INVISIBLE
            a().findViewById<AppCompatTextView>(R.id.defaultText).visibility = View.VISIBLE

            // This uses the same 6dp and 1dp values as the warning style but passes
            // colorWindowGreyBg twice instead of color_FFC105.
            a().findViewById<RelativeLayout>(R.id.content).setBackgroundStyle(
                context.dpToPx(6f),
                context.dpToStrokePx(1f),
                R.color.colorWindowGreyBg.getColorRes(),
                R.color.colorWindowGreyBg.getColorRes()
            )
        }
    }
}
