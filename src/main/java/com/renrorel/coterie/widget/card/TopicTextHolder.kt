/*
 * Binds one text block of a topic, styling it by data.b() and aligning it by data.c(). The text is
 * rich text built from data.a() and the injected identifier. Color, padding and the quote line are
 * reset on every bind, so QUOTE styling does not carry into the next block. Alignment sets both
 * the view's gravity in its FrameLayout parent and the text's gravity.
 */
package com.renrorel.coterie.widget.card

import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.colorOf as getColorCompat
import com.renrorel.coterie.model.TextType
import com.renrorel.coterie.model.TopicText
import com.renrorel.coterie.ui.common.RichTextBuilder
import com.werb.library.inject.Inject
import com.werb.library.c_2

class TopicTextHolder(containerView: View) : c_2<TopicText>(containerView) {

    private val context = containerView.context

    @Inject("identifier")
    private var identifier = ""

    /**
     * Sizes are 15dp plain for P and QUOTE, 18dp bold for H1 and 16dp bold for H2. A type outside
     * these four keeps the previous bind's size and boldness, while color and padding are still
     * reset.
     */
    override fun a(data: TopicText, payloads: List<Any>) {
        (a(ViewIds.id.quote_line) as FrameLayout).visibility = View.GONE
        (a(ViewIds.id.content) as EmojiAppCompatTextView).setTextColor(context.getColorCompat(R.color.color_404452))
        (a(ViewIds.id.content) as EmojiAppCompatTextView).setPadding(0,0,0,0)
        // 样式
        if(data.b() == TextType.P){
            (a(ViewIds.id.content) as EmojiAppCompatTextView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f)
            (a(ViewIds.id.content) as EmojiAppCompatTextView).paint.isFakeBoldText = false
        }
        else if(data.b() == TextType.H1){
            (a(ViewIds.id.content) as EmojiAppCompatTextView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f)
            (a(ViewIds.id.content) as EmojiAppCompatTextView).paint.isFakeBoldText = true
        }
        else if(data.b() == TextType.H2){
            (a(ViewIds.id.content) as EmojiAppCompatTextView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f)
            (a(ViewIds.id.content) as EmojiAppCompatTextView).paint.isFakeBoldText = true
        }
        else if(data.b() == TextType.QUOTE){
            (a(ViewIds.id.content) as EmojiAppCompatTextView).paint.isFakeBoldText = false
            (a(ViewIds.id.content) as EmojiAppCompatTextView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f)
            (a(ViewIds.id.content) as EmojiAppCompatTextView).setTextColor(context.getColorCompat(R.color.colorAssistText))
            (a(ViewIds.id.content) as EmojiAppCompatTextView).setPadding(context.dpToPx(15f),0,0,0)
            (a(ViewIds.id.quote_line) as FrameLayout).visibility = View.VISIBLE
        }
        //对齐
        if(data.c()){
            (a(ViewIds.id.content) as EmojiAppCompatTextView).layoutParams.let {
                // This cast throws ClassCastException unless the layout params are
                // FrameLayout.LayoutParams; after it, `it` is smart-cast so gravity can be set.
                it as FrameLayout.LayoutParams
                // Centers the view within its parent; the text gravity set below centers the lines
                // within the view.
                it.gravity = Gravity.CENTER
            }
            (a(ViewIds.id.content) as EmojiAppCompatTextView).gravity =  Gravity.CENTER
        }else{
            (a(ViewIds.id.content) as EmojiAppCompatTextView).layoutParams.let {
                it as FrameLayout.LayoutParams
                // Resets to start so a bind after a centered block does not keep it centered.
                it.gravity = Gravity.START
            }
            (a(ViewIds.id.content) as EmojiAppCompatTextView).gravity =  Gravity.START
        }
        (a(ViewIds.id.content) as EmojiAppCompatTextView).text = RichTextBuilder.buildRichText(
                identifier,  data.a(),
            context.getColorCompat(R.color.colorContentText),
        false, false, false, false,
        true)
    }
}
