/*
 * Draws a horizontally scrollable level track: a thin rounded progress bar, a row of level icons
 * with their experience thresholds, and a floating hint showing how much experience the next level
 * needs. Every constructor runs initViews, which builds the reused bar, hint and icon row
 * container and fixes unitWidth, the spacing between neighbouring icons. showLevel can be called
 * repeatedly. It detaches the bar and icon row, works out the fill from the response, rebuilds
 * each icon item, adds them back and then posts a scroll toward the current level. All horizontal
 * positions are built from unitWidth, so the bar, hint and icons stay aligned.
 */
package com.renrorel.coterie.widget

import com.renrorel.coterie.extension.screenWidth
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ScaleDrawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.api.response.MyLevelResponse
import com.renrorel.coterie.extension.colorOf as color
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.stringOf as string
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.glide.GlideLoader

class GradeView : HorizontalScrollView {

    /**
     * Each constructor sets the same two flags before initViews; fill-viewport stretches the
     * single FrameLayout child to at least the visible width.
     */
    constructor(context: Context) : super(context) {
        isFillViewport = true
        isHorizontalScrollBarEnabled = false
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        isFillViewport = true
        isHorizontalScrollBarEnabled = false
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        isFillViewport = true
        isHorizontalScrollBarEnabled = false
        initViews()
    }

    /**
     * The scroll view's only direct child; the bar, hint and icon row are stacked inside it and
     * placed by margins.
     */
    private lateinit var layout: FrameLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var hint: View
    private lateinit var levelLayout: FrameLayout
    /**
     * Horizontal distance in pixels between two neighbouring icons, set once in initViews so that
     * five units span the screen width less 50dp.
     */
    private var unitWidth: Float = 0f

    private fun initViews() {
        layout = FrameLayout(context)
        unitWidth = (screenWidth(MyApp.instance) - context.dp(50f)) / 5f

        progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
        val h = progressBar.context.dp(15f)
        val bgDrawable = GradientDrawable().apply {
            cornerRadius = h.toFloat()
            setColor(MyApp.instance.color(R.color.color_FFF2CE_20))
        }
        val progressTmpDrawable = GradientDrawable().apply {
            cornerRadius = h.toFloat()
            setColor(MyApp.instance.color(R.color.color_F7BE43))
        }
        val secondaryProgressDrawable = ColorDrawable(Color.TRANSPARENT)
        // A height scale of -1 leaves the height alone, so the level that ProgressBar sets from
        // progress only widens the fill from the start edge.
        val progressDrawable = ScaleDrawable(
            progressTmpDrawable, Gravity.START or Gravity.LEFT,
            1f, -1f
        )

        arrayOf(bgDrawable, secondaryProgressDrawable, progressDrawable).let {
            val progressLayerDrawable = LayerDrawable(it)
            // These ids let ProgressBar find the track layer and the layer it drives from
            // progress.
            progressLayerDrawable.setId(0, android.R.id.background)
            progressLayerDrawable.setId(1, android.R.id.secondaryProgress)
            progressLayerDrawable.setId(2, android.R.id.progress)
            progressBar.progressDrawable = progressLayerDrawable
        }

        // The hint is added only once, here. showLevel only moves it, sets its text and shows or hides it.
        hint = LayoutInflater.from(context).inflate(R.layout.layout_grade_hint, null)
        hint.visibility = View.INVISIBLE

        layout.addView(
            hint,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
        )

        levelLayout = FrameLayout(context)
        addView(layout)
    }

    fun showLevel(myLeavlResponse: MyLevelResponse) {
        // Removing first stops repeated calls from adding the same children twice; on the first
        // call these views have no parent, so removal does nothing.
        layout.removeView(progressBar)
        layout.removeView(levelLayout)
        hint.visibility = View.INVISIBLE

        // The bar runs from the first icon to the last: n rules leave n - 1 gaps of one unitWidth
        // each.
        layout.addView(
            progressBar,
            FrameLayout.LayoutParams(
                (unitWidth * (myLeavlResponse.level_rules.size - 1)).toInt(),
                context.dp(2f)
            ).also {
                it.leftMargin = unitWidth.toInt() + context.dp(22f)
                it.topMargin = context.dp(32f)
            }
        )

        // Progress
        if (myLeavlResponse.level_rules.isNotEmpty() && myLeavlResponse.level >= 1) {
            if (myLeavlResponse.level < myLeavlResponse.level_rules.size) {
                val selectedLevelSphr = myLeavlResponse.level_rules.firstOrNull { it.level == myLeavlResponse.level }
                    ?: myLeavlResponse.level_rules.last()
                val nextLevelSphr = myLeavlResponse.level_rules.firstOrNull { it.level == myLeavlResponse.level + 1 }
                    ?: selectedLevelSphr
                // Fraction of the way from the current level's threshold to the next level's
                // threshold.
                val leftProgress =
                    (myLeavlResponse.experiences - selectedLevelSphr.suffer).toFloat() / (nextLevelSphr.suffer - selectedLevelSphr.suffer)

                val maxProgress = myLeavlResponse.level_rules.last().suffer.toInt()
                // Each gap between icons gets an equal share of maxProgress, whatever its real
                // experience range, so the fill lines up with the evenly spaced icons. Example:
                // thresholds 0, 100, 300, 600, 1000 at level 2 with 200 experience give
                // leftProgress 0.5, averageUnit 250 and curProgress 375, so the bar is 37.5% full,
                // halfway between icons two and three.
                val averageUnit = maxProgress.toFloat() / (myLeavlResponse.level_rules.size - 1)

                val leftSecondProgress = leftProgress * averageUnit
                val curProgress = leftSecondProgress + averageUnit * (myLeavlResponse.level - 1)
                // Both values are multiplied by 100 so that fractional progress survives the
                // integer progress field.
                progressBar.max = maxProgress * 100
                progressBar.progress = (curProgress * 100).toInt()

                // No hint is shown at the last rule's level, since no higher threshold follows it.
                if (myLeavlResponse.level != myLeavlResponse.level_rules.last().level) {
                    (hint.layoutParams as FrameLayout.LayoutParams).also {
                        val hintX = progressBar.layoutParams.width * (progressBar.progress.toFloat() / progressBar.max)
                        // The hint is placed at the end of the fill: bar width times the filled
                        // fraction, moved right by one unitWidth and pulled back 4dp.
                        it.leftMargin = hintX.toInt() - context.dp(4f) + unitWidth.toInt()
                    }
                    // The text is the experience still missing for the next rule; first needs a
                    // rule whose level is level + 1 and throws if there is none.
                    hint.findViewById<AppCompatTextView>(ViewIds.gradeHint).text =
                        String.format(
                            MyApp.instance.string(R.string.grade_hint),
                            myLeavlResponse.level_rules.first { it.level == myLeavlResponse.level + 1 }.suffer - myLeavlResponse.experiences
                        )
                    hint.visibility = View.VISIBLE
                }
            } else {
                // At a level equal to or above the number of rules, the bar is drawn full.
                progressBar.max = 100
                progressBar.progress = 100
            }
        } else {
            // With no rules, or a level below 1, the bar is drawn empty.
            progressBar.max = 100
            progressBar.progress = 0
        }

        // Items left from an earlier call are dropped before the row is rebuilt.
        levelLayout.removeAllViews()
        myLeavlResponse.level_rules.forEach { levelRule ->

            val index = myLeavlResponse.level_rules.indexOf(levelRule)
            val gradesItem = LayoutInflater.from(context)
                .inflate(R.layout.layout_grades_and_exp, null)
            gradesItem.findViewById<AppCompatTextView>(ViewIds.gradeExpText).text =
                levelRule.suffer.toString()

            GlideLoader.with(MyApp.instance)
                .load(LogUtils.levelIcon(index + 1))
                .into(gradesItem.findViewById<AppCompatImageView>(ViewIds.levelIcon))
            // Rules above the reached level are faded; reached ones are fully opaque.
            if (myLeavlResponse.level < levelRule.level) {
                gradesItem.findViewById<AppCompatImageView>(ViewIds.levelIcon).alpha = 0.6f
                gradesItem.findViewById<AppCompatTextView>(ViewIds.gradeExpText).alpha = 0.7f
            } else {
                gradesItem.findViewById<AppCompatImageView>(ViewIds.levelIcon).alpha = 1f
                gradesItem.findViewById<AppCompatTextView>(ViewIds.gradeExpText).alpha = 1f
            }

            val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            // The first item sits 10dp past one unitWidth, and each later item sits a further
            // unitWidth per index to the right.
            if (index == 0) {
                layoutParams.leftMargin = unitWidth.toInt() + context.dp(10f)
            } else {
                gradesItem.measure(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
                // Items wider than the 30dp icon are shifted left to stay centered
                val centerXOffset =
                    if (gradesItem.measuredWidth > context.dp(30f)) {
                        (gradesItem.measuredWidth - context.dp(30f)) / 2
                    } else {
                        0
                    }

                // Example with unitWidth 60px and 1px per dp: a 40px-wide item at index 2 gets an
                // offset of 5 and a margin of 120 - 5 + 10 + 60 = 185.
                layoutParams.leftMargin = unitWidth.toInt() * index - centerXOffset + context.dp(
                    10f
                ) + unitWidth.toInt()
            }
            layoutParams.gravity = Gravity.CENTER_VERTICAL
            levelLayout.addView(gradesItem, layoutParams)
        }

        layout.addView(
            levelLayout,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).also {
                it.topMargin = context.dp(17f)
            }
        )

        // Posted so the scroll runs after the views just added have been laid out; level 1 scrolls
        // to 0, and each higher level scrolls one more unitWidth.
        Handler(Looper.getMainLooper()).post {
            scrollTo((unitWidth * (myLeavlResponse.level - 1)).toInt(), 0)
        }
    }
}
