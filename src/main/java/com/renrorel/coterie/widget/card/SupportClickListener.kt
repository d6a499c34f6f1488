/*
 * A stateless singleton listener whose tap only shows a fixed support toast, so one instance can
 * serve any number of views.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.extension.stringOf as getStringRes

internal object SupportClickListener : View.OnClickListener {
  override fun onClick(view: View) {
    ToastUtils.show(R.string.tuo_ta_support_myself.getStringRes())
  }
}
