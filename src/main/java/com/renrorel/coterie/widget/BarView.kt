/*
 * Draws one vote option as a rounded bar whose fill, colors and label position show the option's
 * share and whether it was chosen. bindOption must run first, because applyState reads the option
 * it stores. setPercent then animates the fill and slides the label toward the start over one
 * second. setPercentImmediate sets the end state at once and sizes the fill from the screen width.
 */
package com.renrorel.coterie.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView

import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.extension.roundedDrawable
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.extension.colorOf as toColor
import com.renrorel.coterie.extension.stringOf as toResString
import com.renrorel.coterie.model.VoteOption
import com.renrorel.coterie.extension.screenWidth as deviceWidth
import com.renrorel.coterie.utils.formatMoney
import com.renrorel.coterie.utils.LogUtils.log as log

class BarView : RelativeLayout {

    /**
     * Both backgrounds use the same radius and color; applyState switches between these two
     * instances on selection.
     */
    private val normalBackground: GradientDrawable =
        context.roundedDrawable(16f.dp2px(), R.color.colorVoteBar.toColor())

    private val selectedBackground: GradientDrawable =
        context.roundedDrawable(16f.dp2px(), R.color.colorVoteBar.toColor())

    private val startMargin = 16f.dp2px()

    /**
     * This is a resolved color int. Only applyState reads it, so a change from setSelectColor
     * shows on the next percent call.
     */
    private var selectColor = R.color.colorVoteBarSelect.toColor()

    /**
     * Each constructor inflates the same layout into this view, so the ViewIds lookups below
     * resolve inside it.
     */
    constructor(context: Context) : super(context) {
        inflate(context, R.layout.layout_bar_view, this)
        background = normalBackground
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.layout_bar_view, this)
        background = normalBackground
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflate(context, R.layout.layout_bar_view, this)
        background = normalBackground
    }

    private var voteOption: VoteOption? = null

    /**
     * percent is a fraction, so 0.25 becomes the string 25.0 before formatMoney. The member count
     * and author block show only when isChoice is true.
     */
    fun bindOption(opt: VoteOption, isChoice: Boolean = false, percent: Float = 0f) {
        log("opt = $opt percent = $percent")
        voteOption = opt

        findViewById<AppCompatTextView>(ViewIds.text).text = opt.name

        findViewById<AppCompatTextView>(ViewIds.num).text =
            String.format(R.string.how_many_people.toResString(), opt.memberCount.toString())
        findViewById<LinearLayout>(ViewIds.author).setVisible(isChoice)

        findViewById<AppCompatTextView>(ViewIds.authorPercent).text =
            String.format(R.string.percent_x.toResString(), (percent * 100).toString().formatMoney())

        findViewById<Bar>(ViewIds.bg).setColor(R.color.colorVoteBar.toColor())

        findViewById<AppCompatTextView>(ViewIds.num).setVisible(isChoice)

        // A chosen option keeps its label at the start, capped at 40% of screen width (432px on a
        // 1080px screen). Any other option is centered.
        if (isChoice) {
            findViewById<AppCompatTextView>(ViewIds.text).maxWidth = (context.deviceWidth() * 0.4f).toInt()

            val textLayoutParams = findViewById<AppCompatTextView>(ViewIds.text).layoutParams as LayoutParams
            textLayoutParams.addRule(ALIGN_PARENT_START)
            textLayoutParams.marginStart = startMargin.toInt()
        } else {

            val textLayoutParams = findViewById<AppCompatTextView>(ViewIds.text).layoutParams as LayoutParams
            textLayoutParams.addRule(CENTER_IN_PARENT)
        }
    }

    /**
     * bindOption must have run first. isChoice picks the color scheme; isAuthor only decides
     * whether the label slides.
     */
    fun setPercent(progress: Float, isChoice: Boolean, isAuthor: Boolean) {
        log("setPercent progress = $progress isChoice = $isChoice isAuthor = $isAuthor")
        applyState(isChoice, progress)

        // The fill grows to progress times the current measuredWidth, so 0.3 on a 600px bar ends
        // at 180px. A view that has not been measured yet gets no fill.
        val animator = createAnimator(progress)
        animator.addUpdateListener {
            findViewById<Bar>(ViewIds.bg).setProgress((it.animatedValue as Float) * this.measuredWidth)
        }
        animator.duration = 1000

        animator.start()

        // Measuring with 0, 0 gives the label's natural width. With a 600px bar, a 200px label and
        // a 48px margin, agg is (600-200)/2-48 = 152px, applied as negative translationX.
        findViewById<AppCompatTextView>(ViewIds.text).measure(0, 0)
        val agg = (measuredWidth.toFloat() - findViewById<AppCompatTextView>(ViewIds.text).measuredWidth) / 2 - startMargin

        val translateAnimator = createAnimator(agg)
        translateAnimator.addUpdateListener {
            findViewById<AppCompatTextView>(ViewIds.text).translationX =  -(it.animatedValue as Float)
        }
        translateAnimator.duration = 1000

        // The slide animator is always built, but it only starts when isAuthor is false.
        if (!isAuthor) {
            translateAnimator.start()
        }
    }

    /**
     * The fill uses screen width minus 26dp per side, not measuredWidth. At 3x density on a 1080px
     * screen, progress 0.5 gives (1080-156)*0.5 = 462px.
     */
    fun setPercentImmediate(progress: Float, isChoice: Boolean, isAuthor: Boolean) {
        applyState(isChoice, progress)
        val startPadding = 26f.dp2px()
        log(
            "setPercent2 progress = $progress this.measuredWidth = $measuredWidth" +
                    " isChoice = $isChoice"
        )
        findViewById<Bar>(ViewIds.bg).setProgress(
            progress * (MyApp.instance.deviceWidth() - startPadding * 2)
        )
        val textLayoutParams = findViewById<AppCompatTextView>(ViewIds.text).layoutParams as LayoutParams

        // Here the label is moved to the start by a layout rule, not by translationX as in
        // setPercent.
        textLayoutParams.addRule(ALIGN_PARENT_START)
        textLayoutParams.marginStart = startMargin.toInt()
    }

    private fun applyState(isChoice: Boolean, progress: Float) {
        findViewById<AppCompatTextView>(ViewIds.text).maxWidth = (context.deviceWidth() * 0.4f).toInt()
        if (isChoice) {
            setBackground(selectedBackground)
            findViewById<Bar>(ViewIds.bg).setColor(selectColor)
        } else {
            setBackground(normalBackground)
            findViewById<Bar>(ViewIds.bg).setColor(R.color.colorVoteBarUnSelect.toColor())
        }

        findViewById<AppCompatTextView>(ViewIds.authorPercent).text =
            String.format(R.string.percent_x.toResString(), (progress * 100).toString().formatMoney())

        findViewById<AppCompatTextView>(ViewIds.num).setVisible(true)

        if (isChoice) {
            findViewById<AppCompatTextView>(ViewIds.num).setTextColor(R.color.colorTitleTextLevel2.toColor())
            findViewById<AppCompatTextView>(ViewIds.text).setTextColor(R.color.colorTitleTextLevel2.toColor())
            findViewById<AppCompatTextView>(ViewIds.authorPercent).setTextColor(R.color.colorTitleTextLevel2.toColor())
            findViewById<View>(ViewIds.authorLine).setBackgroundColor(R.color.colorTitleTextLevel2.toColor())
        } else {
            findViewById<AppCompatTextView>(ViewIds.num).setTextColor(R.color.colorAssistText.toColor())
            findViewById<AppCompatTextView>(ViewIds.text).setTextColor(R.color.colorAssistText.toColor())
            findViewById<AppCompatTextView>(ViewIds.authorPercent).setTextColor(R.color.colorAssistText.toColor())
            findViewById<View>(ViewIds.authorLine).setBackgroundColor(R.color.colorAssistText.toColor())
        }

        // voteOption!! throws if bindOption was never called on this view.
        findViewById<AppCompatTextView>(ViewIds.num).text =
                String.format(R.string.how_many_people.toResString(), voteOption!!.memberCount.toString())
    }

    /**
     * This sets no duration; both callers set 1000ms.
     */
    private fun createAnimator(progress: Float) : ValueAnimator {
        val animator = ValueAnimator.ofFloat(0F, progress)
        return animator
    }

    fun setSelectColor(color: Int) {
        selectColor = color
    }
}
