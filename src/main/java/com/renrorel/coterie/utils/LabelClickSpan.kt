/*
 * Clickable label span: a tap passes its own label to LabelClickListener.onLabelClick. When drawn
 * it turns off underline, sets bold, and picks color_DAB15B for digest labels or color_87A0A9 for
 * every other type. The labels list and serializable are stored but never read in this class.
 */
package com.renrorel.coterie.utils

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.LabelType
import com.renrorel.coterie.ui.home.coterie.label.LabelClickListener
import com.renrorel.coterie.widget.ContentSerializable

class LabelClickSpan(private val label: Label, private val labels: List<Label>,
                     private val serializable: ContentSerializable,
                     private val listener: LabelClickListener)
    : ClickableSpan() {

    override fun onClick(widget: View) {
        listener.onLabelClick(label)
    }

    override fun updateDrawState(ds: TextPaint?) {
        ds?.isUnderlineText = false

        ds?.isFakeBoldText = true
        ds?.color = if (label.type_name == LabelType.digest.name)
            MyApp.instance.colorOf(R.color.color_DAB15B)
        else
            MyApp.instance.colorOf(R.color.color_87A0A9)

    }

}
