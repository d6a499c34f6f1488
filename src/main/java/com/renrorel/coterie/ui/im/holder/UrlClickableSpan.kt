/*
 * Marks text as a link to mUrl: a tap opens it through ImageParser.openLink, and it is drawn bold
 * and underlined.
 */
package com.renrorel.coterie.ui.im.holder

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.utils.ImageParser

class UrlClickableSpan(private val mUrl: String, private val color: Int?): ClickableSpan() {

    override fun updateDrawState(ds: TextPaint?) {
        // A null color falls back to the color_00C48E resource.
        ds?.setColor(color?:MyApp.instance.colorOf(R.color.color_00C48E))
        ds?.setFakeBoldText(true)
        ds?.setUnderlineText(true)
    }

    override fun onClick(widget: View) {
        ImageParser.openLink(mUrl)
    }
}
