/*
 * Fills the title and subtitle views from a TitleAndSubTitle and then passes a() to b(). Payloads
 * are ignored, so every bind rewrites both texts.
 */
package com.renrorel.coterie.widget.card

import android.view.View

import androidx.appcompat.widget.AppCompatTextView

import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.werb.library.c_2

/**
 * 标题 + 副标题的Holder
 */
@com.werb.library.link.LayoutID(R.layout.layout_title_and_subtitle)
class TitleSubtitleHolder(containerView: View) : c_2<TitleAndSubTitle>(containerView) {

    override fun a(data: TitleAndSubTitle, payloads: List<Any>) {
        a().findViewById<AppCompatTextView>(ViewIds.title).text = data.title
        a().findViewById<AppCompatTextView>(ViewIds.subTitle).text = data.subTitle

        b(a())
    }
}
