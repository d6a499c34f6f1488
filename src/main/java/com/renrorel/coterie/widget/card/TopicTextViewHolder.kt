/*
 * Styles one block of topic text by its type and alignment, then fills it with rich text built
 * from the coterie's space. Each call first resets the text color, bold flag and quote bar. The
 * type switch then adjusts size, weight, color and the bar, and the center flag picks the gravity.
 * Text is set only when the coterie, its space and a theme color all exist; otherwise the content
 * keeps whatever text it already had.
 */
package com.renrorel.coterie.widget.card

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.model.TextType
import com.renrorel.coterie.model.TopicText
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.ui.common.RichTextBuilder
import com.renrorel.coterie.widget.ClickTextView as ClickTextView2
import com.renrorel.coterie.widget.CopyPastePopup as CopyPopupWindow
import com.werb.library.c_2

@com.werb.library.link.LayoutID(R.layout.layout_view_topic_detail_text)
class TopicTextViewHolder(
    containerView: View
) : c_2<TopicText>(containerView) {

    private val context: Context = containerView.context

    @com.werb.library.inject.Inject("identifier")
    private var identifier: String = ""

    private val pop: CopyPopupWindow by lazy { CopyPopupWindow(context) }

    override fun a(data: TopicText, payloads: List<Any>) {
        val quoteLine = a().findViewById<FrameLayout>(ViewIds.quote_line)
        quoteLine.visibility = View.GONE

        // Color and weight are reset before the type switch because an earlier call may have left
        // heading bold or the quote color on this view.
        val content = a().findViewById<ClickTextView2>(ViewIds.content).apply {
            setTextColor(colorOf(this@TopicTextViewHolder.context, R.color.colorContentText))
            paint.isFakeBoldText = false
        }

        // Types other than P, H1, H2 and QUOTE keep the reset styling and whatever text size the
        // view already had.
        when (data.textType) {
            TextType.P -> with(content) {
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                paint.isFakeBoldText = false
            }
            TextType.H1 -> with(content) {
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
                paint.isFakeBoldText = true
            }
            TextType.H2 -> with(content) {
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
                paint.isFakeBoldText = true
            }
            TextType.QUOTE -> with(content) {
                paint.isFakeBoldText = false
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                quoteLine.visibility = View.VISIBLE
                setTextColor(colorOf(this@TopicTextViewHolder.context, R.color.colorAssistText))
            }
            else -> {
            }
        }

        if (data.center) {
            content.gravity = Gravity.CENTER
        } else {
            content.gravity = Gravity.START
        }

        // A missing space or theme color returns from the whole method, not only from the let
        // block, so setText is skipped and the previous text stays.
        CoterieStore.getCoterie(identifier)?.let { coterie ->
            val space = coterie.space ?: return
            val themeColor = space.theme_color?.color() ?: return
            val richText = RichTextBuilder.buildRichText(
                space.identifier, data.text,
                themeColor
            )

            content.setText(richText)
        }
    }
}
