/*
 * Renders a title row from a PunchHeightItemTitle: its text, optional theme highlighting of <em>
 * markup, text size, line spacing, and a background chosen by the title itself. The theme color
 * comes from the coterie looked up with the injected identifier. The text is set early and may be
 * replaced later, so the order of the steps decides what is finally shown.
 */
package com.renrorel.coterie.widget.card

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.extension.colorOf as getAppColor
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.model.PunchHeightItemTitle
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.utils.CoterieTextUtils
import com.werb.library.inject.Inject
import com.werb.library.c_2

class PunchHeightTitleHolder(containerView: View) : c_2<PunchHeightItemTitle>(containerView) {

    private val context: Context = containerView.context

    /**
     * Filled in by injection under the key "identifier"; it is used only for the coterie lookup in
     * the highlight branch.
     */
    @Inject("identifier")
    private var identifier: String = ""

    override fun a(data: PunchHeightItemTitle, payloads: List<Any>) {
        // Only titles with "<em>" markup get theme highlighting, in the accent color if the
        // coterie or its theme color is missing.
        if (data.title.contains("<em>")) {
            val coterie = CoterieStore.getCoterie(identifier)
            val themeColor = coterie?.space?.theme_color?.color() ?: getAppColor(R.color.colorAccent)
            val spannableString = CoterieTextUtils.instance.buildSpannedText(data.title, themeColor, true)
            a().findViewById<EmojiAppCompatTextView>(ViewIds.titleText).setText(spannableString)
        } else {
            a().findViewById<EmojiAppCompatTextView>(ViewIds.titleText).setText(data.title)
        }

        // The textSize setter treats data.size as sp.
        a().findViewById<EmojiAppCompatTextView>(ViewIds.titleText).textSize = data.size
        // A lineHeight of 0 leaves the view's current spacing untouched; any other value is added
        // as extra spacing in pixels, with a multiplier of 1.
        if(data.lineHeight != 0){
            a().findViewById<EmojiAppCompatTextView>(ViewIds.titleText).setLineSpacing(data.lineHeight.toFloat(),1f)
        }
        // The background is chosen by comparing the title with a string resource, so it changes
        // only when the text exactly equals select_user_add.
        if (data.title == getStringRes(a().context, R.string.select_user_add)){
            a().setBackgroundColor(getAppColor(R.color.colorWindowBg))
        }else{
            a().setBackgroundColor(getColorRes(context, R.color.colorWindowGreyBg))
        }
        if(data.title == getStringRes(context, R.string.active_introduce_choice)){
            val title = getStringRes(context,R.string.active_introduce_choice)
            val text = SpannableString(title)
            val colorText = getColorRes(context,R.color.colorSettingText)
            val spanstyle = ForegroundColorSpan(colorText)
            val subText = getColorRes(context,R.color.colorAssistText)
            val noticeStyle = ForegroundColorSpan(subText)
            // Fixed offsets color characters 0..3 and 4..end and leave index 3 uncovered; e.g. a
            // 12-char title gets the spans 0..3 and 4..12. This text replaces any highlighting set
            // earlier.
            text.setSpan(spanstyle,0,3,Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            text.setSpan(noticeStyle,4,text.length,Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            a().findViewById<EmojiAppCompatTextView>(ViewIds.titleText).text = text
        }else{
            // Any other title takes the item's own color; titles without markup also take plain text.
            a().findViewById<EmojiAppCompatTextView>(ViewIds.titleText).setTextColor(data.color)
            // Skipped for markup titles, so the raw title does not overwrite the highlighted text
            // set above.
            if (!data.title.contains("<em>")) {
                a().findViewById<EmojiAppCompatTextView>(ViewIds.titleText).text = data.title
            }
        }
        b(itemView)
    }
}
