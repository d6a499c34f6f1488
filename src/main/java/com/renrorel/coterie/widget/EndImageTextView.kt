/*
 * Shows a nickname, optionally cut short and followed by an icon that opens a member detail
 * screen. setContent stores the inputs, clears needsRebuild and invalidates; the next draw calls
 * rebuildText when a nickname is set. rebuildText ends by calling setText, which raises
 * needsRebuild again, so each setContent leads to one rebuild. Without an icon the nickname is
 * shown as given in textColor.
 */
package com.renrorel.coterie.widget

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.ui.home.coterie.setting.MemberDetailActivity

class EndImageTextView: EmojiAppCompatTextView {

    constructor(context: Context?): super(context)
    constructor(context: Context?, attrs: AttributeSet?): super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)

    /**
     * Updated on every measure; before the first measure it is 0, so no characters fit and only
     * the ending is shown.
     */
    private var measuredWidth: Float = 0f

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        measuredWidth = getMeasuredWidth().toFloat()
    }

    private var hasIcon = false
    private var nickName: Spannable? = null
    private var iconSize = 0
    private var identifier = ""
    private var accentColor = colorOf(R.color.colorAccent)
    private var textColor = colorOf(R.color.color_666666)
    private var clickableAtEnd = false

    fun setContent(
        hasIcon: Boolean,
        nickName: Spannable,
        iconSize: Int = 0,
        identifier: String,
        textColor: Int = colorOf(R.color.color_666666),
        accentColor: Int = colorOf(R.color.colorAccent),
        clickableAtEnd: Boolean = false
    ) {
        this.hasIcon = hasIcon
        this.nickName = nickName
        this.iconSize = iconSize
        this.identifier = identifier
        this.accentColor = accentColor
        this.textColor = textColor
        this.clickableAtEnd = clickableAtEnd
        needsRebuild = false
        invalidate()
    }

    private val truncatedText: StringBuilder = StringBuilder()

    private var needsRebuild = false
    override fun onDraw(canvas: Canvas?) {
        if (!needsRebuild && nickName != null) {
            rebuildText()
        }
        super.onDraw(canvas)
    }

    private fun rebuildText() {
        truncatedText.clear()
        if (!hasIcon) {
            setTextColor(textColor)
            text = nickName
            return
        }
        setTextColor(accentColor)
        // Needed for the ClickableSpan below to receive taps.
        movementMethod = LinkMovementMethod.getInstance()
        nickName?.toString()?.let {
            // Kotlin's split("") yields an empty entry at both ends plus one per character, so
            // characters are added one at a time until the text, "..." and the next character
            // would reach the width minus the icon and a 5dp gap.
            for (s in it.split("")) {
                if (measuredWidth - iconSize - 5f.dp() <= paint.measureText("$truncatedText...$s")) {
                    break
                }
                truncatedText.append(s)
            }
        }
        // "#" is the single character the icon covers; "..." is added only when characters were
        // dropped, and the trailing space falls outside both spans.
        if (nickName?.length ?: 0 > truncatedText.toString().length)
            truncatedText.append("...#")
        else truncatedText.append("#")
        truncatedText.append(" ")
        val span = SpannableString(truncatedText)
        context.drawableOf(R.drawable.vip_icon)?.run {
            this.setBounds(0, 0, iconSize, iconSize)
            val layerDrawable = LayerDrawable(arrayOf(this))
            // The left inset puts a 5dp gap before the icon, and the bounds are widened by the
            // same amount.
            layerDrawable.setLayerInset(0, 5f.dp(), 0, 0, 0)
            layerDrawable.setBounds(0, 0, iconSize + 5f.dp(), iconSize)
            // Covers only the "#" at length minus 2.
            span.setSpan(
                OffsetImageSpan(
                    layerDrawable,
                    16
                ),
                span.length - 2,
                span.length - 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            span.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        (context as? Activity)?.run {
                            // Opens only when the view sits in an Activity and identifier is not
                            // empty.
                            if (identifier.isNotEmpty())
                                MemberDetailActivity.start(this, identifier)
                        }
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.isUnderlineText = false
                    }
                },
                if (!clickableAtEnd) span.length - 2 else 0,
                if (clickableAtEnd) span.length else span.length - 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        text = span
    }

    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        super.setText(text, type)
        needsRebuild = true
    }
}
