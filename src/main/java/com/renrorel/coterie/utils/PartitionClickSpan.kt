/*
 * Clickable partition span: a tap passes its Partition to AreaPickerCallback.onAreaClick. When
 * drawn it sets bold with no underline and leaves the text color to other spans.
 */
package com.renrorel.coterie.utils

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.renrorel.coterie.model.Partition
import com.renrorel.coterie.ui.home.coterie.label.AreaPickerCallback

class PartitionClickSpan(private val listener: AreaPickerCallback, private val area: Partition)
    : ClickableSpan() {

    override fun onClick(widget: View) {
        listener.onAreaClick(area)
    }

    override fun updateDrawState(ds: TextPaint?) {
        ds?.isUnderlineText = false
        ds?.isFakeBoldText = true
    }

}
