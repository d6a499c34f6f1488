/*
 * Clickable span for resending recalled text: a tap posts a TextHolder carrying that text on the
 * default EventBus for any subscriber to handle. When drawn it sets color_00C48E and bold in place
 * of ClickableSpan's default link styling.
 */
package com.renrorel.coterie.utils

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.im.presentation.dispatch.TextHolder
import org.greenrobot.eventbus.EventBus

class ResendMessageSpan(private val text: String) : ClickableSpan() {

    override fun onClick(widget: View) {
        EventBus.getDefault().post(TextHolder(text))
    }

    override fun updateDrawState(ds: TextPaint?) {
        ds?.color = MyApp.instance.colorOf(R.color.color_00C48E) // 设置文本颜色
        ds?.isFakeBoldText = true // 粗体
    }

}
