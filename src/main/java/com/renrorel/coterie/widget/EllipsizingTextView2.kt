/*
 * Truncates its own text to a line limit and appends a configurable ending, instead of relying on
 * the platform ellipsize. setText records the full source text and flags a recalculation;
 * setMaxLines, and in unlimited mode size or padding changes, also flag it. On the next draw,
 * applyEllipsis lays out the source with StaticLayout at the view's inner width, cuts it after the
 * last allowed line and appends the ending. It writes the result back through setText with
 * isSettingText raised so the source is kept. Listeners are told when the truncated state flips.
 */
package com.renrorel.coterie.widget

import com.renrorel.coterie.extension.screenWidth
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.StaticLayout
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.widget.TextView
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.measureTextWidth
import com.renrorel.coterie.model.ThemeColor
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.ClickTextView as ClickTextView2

class EllipsizingTextView2 : ClickTextView2 {

    /**
     * Called from applyEllipsis only when a pass gives a different truncated state than the
     * previous one.
     */
    interface EllipsizeListener {
        fun onEllipsizeChanged(ellipsized: Boolean)
    }

    private var isEllipsized: Boolean = false
    private var needsRecalc = false//是否需要重新计算
    private var isSettingText: Boolean = false
    /**
     * Full text as last given from outside; applyEllipsis always cuts from this and never from the
     * shortened text on screen, so repeated passes do not cut twice.
     */
    private var originalText: Spanned? = null
    /**
     * Mirrors the value given to setMaxLines, where Integer.MAX_VALUE means the count is taken
     * from the height. It stays 0 when the view is built with only a Context, so linesCount is 0
     * and no cut happens.
     */
    private var maxLines: Int = 0
    private var lastHeight: Int = 0//上次的高度
    var fixHeight: Boolean = false
    private var lineSpacingMultiplier = 1.0f
    private var lineSpacingAdd = 0.0f
    private val listeners = ArrayList<EllipsizingTextView2.EllipsizeListener>()
    /**
     * Starts as "..." while endingText starts empty; setEndingText replaces both together.
     */
    private var endingSpannable: SpannableStringBuilder = SpannableStringBuilder("...")
    private var endingText: String = ""
    /**
     * Used only by the final room check in applyEllipsis, separate from the layout width that
     * buildLayout uses.
     */
    private var fixedWidth: Int =
        screenWidth(MyApp.instance) - MyApp.instance.dpToPx(40f)

    fun getEndingText(): String {
        return endingText
    }

    fun setEndingText(text: String) {
        endingText = text
        endingSpannable = SpannableStringBuilder(text)
    }

    /**
     * Returns the fixed limit, or in unlimited mode the number of lines that fit the height, never
     * below 1.
     */
    private val linesCount: Int
        get() {
            val linesCount: Int
            if (this.isMaxLinesUnlimited) {
                val fullyVisibleLinesCount = this.fullyVisibleLinesCount
                linesCount = if (fullyVisibleLinesCount <= 0) 1 else fullyVisibleLinesCount
            } else {
                linesCount = this.maxLines
            }
            return linesCount
        }

    val isMaxLinesUnlimited: Boolean
        get() = this.maxLines == Integer.MAX_VALUE

    /**
     * Inner height divided by one line's bottom from an empty layout with the same paint and
     * spacing; e.g. 100 px inner height and a 24 px line give 4. A zero height gives 0.
     */
    private val fullyVisibleLinesCount: Int
        get() {
            val layout = buildLayout(SpannedString(""))
            val height = this.height - this.paddingTop - this.paddingBottom

            return height / layout.getLineBottom(0)
        }

    @SuppressLint("Recycle")
    private fun initAttributes(attrs: AttributeSet?) {
        // Calls super directly because the override below ignores every call; this clears platform
        // ellipsizing before the manual cut takes over.
        super.setEllipsize(null)
        val a = context.obtainStyledAttributes(
            attrs, intArrayOf(
                android.R.attr.maxLines
            )
        )
        // A missing maxLines attribute falls back to Integer.MAX_VALUE, the unlimited mode.
        setMaxLines(a.getInt(0, Integer.MAX_VALUE))
        // Copied from super so buildLayout measures with the same spacing the view draws with.
        lineSpacingMultiplier = super.getLineSpacingMultiplier()
        lineSpacingAdd = super.getLineSpacingExtra()
        val b = context.obtainStyledAttributes(
            attrs,
            ViewIds.EllipsizingStyleable.EllipsizingTextView
        )
        // The ending is replaced only when the custom attribute at index 0 is present.
        val ellipse = b.getString(0)
        if (ellipse != null)
            setEndingText(ellipse)
        b.recycle()
        a.recycle()
    }
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initAttributes(attrs)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        initAttributes(attrs)
    }
    // 省略由 applyEllipsis 自行处理，忽略系统的 ellipsize
    override fun setEllipsize(where: TextUtils.TruncateAt) {

    }

    /**
     * Kept locally because getMaxLines is overridden to return this copy; the cut is redone on the
     * next draw.
     */
    override fun setMaxLines(maxLines: Int) {
        super.setMaxLines(maxLines)
        this.maxLines = maxLines
        this.needsRecalc = true
    }

    override fun getMaxLines(): Int {
        return this.maxLines
    }


    fun setEndTextColor(themeColor: ThemeColor?) {
        // Colors from index 3 to the end and leaves the first three characters alone; e.g. an
        // ending "...more" colors only "more". It marks the current endingSpannable, so call it
        // after setEndingText, and it does not flag a recalculation itself.
        if (endingSpannable.length > 3) {
            endingSpannable.setSpan(ThemeColorSpan(themeColor, when(themeColor){
                null -> colorOf(R.color.colorAccent)
                else -> themeColor.color()
            }), 3, endingSpannable.length, 0)
        }
    }
    class ThemeColorSpan(
        val themeColor: ThemeColor?,
        color:Int
    ):ForegroundColorSpan(color)
    override fun setLineSpacing(add: Float, mult: Float) {
        this.lineSpacingAdd = add
        this.lineSpacingMultiplier = mult
        super.setLineSpacing(add, mult)
    }

    /**
     * While isSettingText is raised, the shortened text from applyEllipsis passes through without
     * replacing originalText.
     */
    override fun setText(text: CharSequence, type: TextView.BufferType) {
        // Any input becomes the source for ellipsizing. Plain strings are wrapped as Spanned.
        if (!this.isSettingText) {
            this.originalText = if (text is Spanned) text else SpannedString(text)
            this.needsRecalc = true
        }

        super.setText(text, type)
    }

    /**
     * Only unlimited mode depends on the height, so only then does a size change make the cut
     * stale.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (isMaxLinesUnlimited) {
            this.needsRecalc = true
        }
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        super.setPadding(left, top, right, bottom)
        if (isMaxLinesUnlimited) {
            this.needsRecalc = true
        }
    }

    /**
     * Deferred to drawing so buildLayout has a real width and height to work with.
     */
    override fun onDraw(canvas: Canvas) {
        if (needsRecalc) {
            applyEllipsis()
        }
        super.onDraw(canvas)
    }

    fun setFixedWidth(width: Int) {
        this.fixedWidth = width
    }

    private fun applyEllipsis() {
        val text = this.originalText
        // Null or blank text returns before needsRecalc is cleared, so this check runs again on
        // every draw.
        if (text == null || text.isBlank()) return

        val layout = this.buildLayout(text!!)
        val layoutLineCount: Int = layout.lineCount
        val linesCount = this.linesCount
        var ellipsized = false
        var result: Spanned
        // Example: a limit of 2 and a 5-line layout give targetLine 1, so text is kept through the
        // end of the second line.
        if (1 <= linesCount && layoutLineCount > linesCount) {
            val targetLine = linesCount - 1
            val lineStart = layout.getLineStart(targetLine)
            var lineEnd = layout.getLineEnd(targetLine)
            var targetText: Spanned = text.subSequence(0, lineEnd) as Spanned
            // Drops a hard line break at the end of the kept text so the ending stays on the same
            // line.
            if (targetText.endsWith("\n")) {
                lineEnd--
                targetText = targetText.subSequence(0, lineEnd) as Spanned
            }

            /**
                先拼接，在布局，判断布局是否换行，换行再次处理
            */
            val ellipsizedTemp = TextUtils.concat(targetText, endingSpannable) as Spanned
            val ellipsizedTempLayout = this.buildLayout(ellipsizedTemp)
            // If the ending fits within the limit it is appended as is; otherwise the kept text
            // may be shortened first.
            if (ellipsizedTempLayout.lineCount > linesCount) {
                //拼接之后是否换行
                val ellipsesWidth = measureTextWidth(endingSpannable.toString())//计算省略号的宽度
                val lastIndex = targetText.length - 1
                // Stays 0 if no tail is wider than the ending, and a cut then leaves only the
                // ending.
                var endIndex = 0
                //循环计算省略号宽度
                for (i in lastIndex downTo 1) {
                    //末尾文本宽度大于省略号宽度时停止
                    if (measureTextWidth(targetText.subSequence(i - 1, lastIndex).toString()) > ellipsesWidth) {
                        endIndex = i
                        break
                    }
                }
                //文本宽度
                val measureText = paint.measureText(
                    targetText.subSequence(
                        lineStart,
                        lineEnd
                    ).toString()
                )

                // Cuts only when the room left after the last line on fixedWidth, minus padding,
                // is narrower than the ending; e.g. 300 width, no padding and a 280 px line leave
                // 20, which is less than a 30 px ending, so the text is cut.
                if (fixedWidth - paddingLeft - paddingRight - measureText < ellipsesWidth)
                    targetText = targetText.subSequence(0, endIndex) as Spanned
            }
            result = TextUtils.concat(
                targetText,
                endingSpannable
            ) as Spanned

            ellipsized = true
            lastHeight = height
        } else {
            result = text
        }
        // Skips the write when the view already shows this text; finally lowers the flag even if
        // setText throws.
        if (result != this.text) {
            this.isSettingText = true
            try {
                this.text = result
            } finally {
                this.isSettingText = false
            }
        }

        needsRecalc = false
        // Listeners hear only changes between truncated and untruncated.
        if (ellipsized != this.isEllipsized) {
            this.isEllipsized = ellipsized
            for (listener in listeners) {
                listener.onEllipsizeChanged(ellipsized)
            }
        }

    }

    /**
     * Lays out in the box the text is drawn in, the current width minus horizontal padding,
     * without extra font padding.
     */
    private fun buildLayout(text: Spanned): Layout {
        return StaticLayout(
            text, this.paint,
            this.width - this.paddingLeft - this.paddingRight,
            Layout.Alignment.ALIGN_NORMAL, this.lineSpacingMultiplier, this.lineSpacingAdd, false
        )
    }
}
