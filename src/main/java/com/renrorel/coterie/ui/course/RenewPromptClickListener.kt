/*
 * Single shared listener that shows the try-after-renew toast, set on the delete button for
 * expired admins.
 */
package com.renrorel.coterie.ui.course

import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.utils.ToastUtils

internal object RenewPromptClickListener : View.OnClickListener{
    override fun onClick(v: View?) {
        ToastUtils.show(getStringRes(R.string.try_after_renew_pay))
    }
}
