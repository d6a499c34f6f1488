/*
 * Bottom sheet that reports a recharge result: success picks the icon, the message and its size,
 * and the info view is shown only on failure. Tapping the button dismisses the dialog and posts
 * "refreshWallet" through EventBus2, carrying the same success flag. success is read once in
 * createContentView, so it must be assigned after construction and before the view is created.
 */
package com.renrorel.coterie.widget.dialog

import com.renrorel.coterie.extension.screenWidth
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.EventBus2
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.drawableOf as drawable
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.extension.stringOf as toResString
import com.renrorel.coterie.utils.LogUtils

class RechargeResultDialog : BaseFragmentDialog() {

    /**
     * 充值结果：true 为成功，false 为失败
     */

    var success = false

    init {
        setDialogWidth(screenWidth(MyApp.instance))
        setDialogGravity(Gravity.BOTTOM)
        setAnimationStyle(R.style.DialogAnimation)
        setCancelOnTouchOutside(true)

        // init overrides the false default, so a caller wanting the failure layout must assign
        // false after constructing the dialog.
        success = true
    }


    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root: View = inflater.inflate(R.layout.layout_recharge_result_dialog, container, false)


        val infoView: AppCompatTextView = root.findViewById(ViewIds.id.info)
        infoView.setVisible(!success)

        // Success shows the recharge_success drawable and string at 18sp, failure shows
        // recharge_defeat at 16sp.
        if (success) {
            val iconView: AppCompatImageView = root.findViewById(ViewIds.id.icon)
            iconView.background = root.context.drawable(R.drawable.recharge_success)
            val tv: AppCompatTextView = root.findViewById(ViewIds.id.text)
            tv.text = R.string.recharge_success.toResString()
            tv.textSize = 18f

        } else {
            val iconView: AppCompatImageView = root.findViewById(ViewIds.id.icon)
            iconView.background = root.context.drawable(R.drawable.recharge_defeat)
            val tv: AppCompatTextView = root.findViewById(ViewIds.id.text)
            tv.text = R.string.recharge_defeat.toResString()
            tv.textSize = 16f
        }


        val buttonView: AppCompatTextView = root.findViewById(ViewIds.id.button)
        buttonView.setOnClickListener {
            dismiss()
            // The event is posted after dismiss is called, and its payload is the same flag that
            // chose the layout, so listeners see the shown result.
            EventBus2.post("refreshWallet", success)
        }


        return root
    }


}
