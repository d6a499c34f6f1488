/*
 * Lets the user pick one of two fee-duration modes, "period" or "deadline", for the coterie whose
 * identifier arrives in the launch intent. onCreate reads that coterie from CoterieStore and tints
 * one shared highlight drawable with the space's theme color. It then sets the starting selection
 * from the space's membership fee when the space is paid, or else from a cached preference. Each
 * row's click handler repaints both option frames and check marks, updates selectedMode, posts a
 * ModeChangedEvent on the default EventBus and writes the choice back to that same preference key.
 * Launcher.start and finish play matching slide animations on entry and exit.
 */
package com.renrorel.coterie.ui.home.coterie.setting

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.DateUtils
import com.renrorel.coterie.extension.drawableOf as loadDrawable
import com.renrorel.coterie.extension.colorOf as resColor
import com.renrorel.coterie.extension.drawableOf as resDrawable
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.model.KindMode
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.AppConfig
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import org.greenrobot.eventbus.EventBus

/**
 * Class description：
 * 社团收费周期设置
 */
class CostDurationActivity : AppBaseActivity() {

    /**
     * Evaluated on first use inside onCreate, when the intent is attached; a missing extra yields
     * an empty string, which is still passed to CoterieStore.getCoterie.
     */
    private val identifier: String by lazy {
        intent?.getStringExtra(IntentKeys.identifier) ?: ""
    }
    /**
     * One Drawable instance is handed to whichever option frame is selected, so the color filter
     * applied in onCreate shows on that frame. It is loaded through the application instance at
     * construction time, so it does not use this activity's context.
     */
    private val selectedBackground: Drawable? = MyApp.instance.let { loadDrawable(it, R.drawable.default_create_info_selected_button) }
    /**
     * Holds "period" or "deadline"; it is overwritten by the paid-fee branch and by both click
     * handlers.
     */
    private var selectedMode = "period"
    /**
     * Becomes true only when a paid space's stored duration type is not "period". The period row's
     * click handler reads it to decide whether to show the change warning.
     */
    private var deadlineSelected = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cost_duration)
        onPageStarted()
        // May be null. Every later use is null-safe, so a missing coterie leads to the
        // cached-preference branch and the default date text.
        val selectie = CoterieStore.getCoterie(identifier)
        selectie?.space?.theme_color?.color()?.let {
            // SRC_IN paints the drawable's opaque pixels in the theme color and keeps its alpha,
            // so the shape stays the same and only its color changes.
            selectedBackground?.setColorFilter(it, PorterDuff.Mode.SRC_IN)

        }
        // Gives the time frame the highlight before the branches below; each branch then repaints
        // both frames as needed.
        val svgCostFixTime = findViewById<FrameLayout>(R.id.svg_cost_fix_time)
        svgCostFixTime.background = selectedBackground
        // True only when the space kind equals KindMode.pay's name. For any other kind, the stored
        // fee is ignored both for the starting mode and for the date text.
        val costedSpace = selectie?.space?.kind == KindMode.pay.name
        // apply returns the non-null duration string, so the fallback after ?: runs only when the
        // chain is null: no space, no fee, no duration type, or a space that is not paid.
        selectie?.space?.membership_fee?.durationType?.takeIf { costedSpace }?.apply {
            selectedMode = this
            // For a paid space already in "period" mode, the date row is disabled so its click
            // listener does not fire, and its three texts are dimmed with faded colors. The user
            // therefore cannot switch this space to deadline from here.
            if (this == "period") {
                val relativeFixDate = findViewById<RelativeLayout>(R.id.relative_fix_date)
                relativeFixDate.isEnabled = false
                val fixDataTxt = findViewById<AppCompatTextView>(R.id.fix_data_txt)
                fixDataTxt.setTextColor(resColor(this@CostDurationActivity, R.color.color_664A4A4A))
                val fixDateDuration = findViewById<AppCompatTextView>(R.id.fixDateDuration)
                fixDateDuration.setTextColor(resColor(this@CostDurationActivity, R.color.color_66F9AA00))
                val fixDataTxt2 = findViewById<AppCompatTextView>(R.id.fix_data_txt2)
                fixDataTxt2.setTextColor(resColor(this@CostDurationActivity, R.color.color_669B9B9B))
                val svgCostFixTime = findViewById<FrameLayout>(R.id.svg_cost_fix_time)
                svgCostFixTime.background = selectedBackground
                val svgCostFixDate = findViewById<FrameLayout>(R.id.svg_cost_fix_date)
                svgCostFixDate.setBackgroundResource(R.drawable.default_create_info_select_button)
                val infoCheck1 = findViewById<AppCompatImageView>(R.id.info_check1)
                infoCheck1.visibility = View.VISIBLE
                val infoCheck2 = findViewById<AppCompatImageView>(R.id.info_check2)
                infoCheck2.visibility = View.INVISIBLE
            } else {
                val svgCostFixDate = findViewById<FrameLayout>(R.id.svg_cost_fix_date)
                svgCostFixDate.background = selectedBackground
                val svgCostFixTime = findViewById<FrameLayout>(R.id.svg_cost_fix_time)
                svgCostFixTime.setBackgroundResource(R.drawable.default_create_info_select_button)
                val infoCheck2 = findViewById<AppCompatImageView>(R.id.info_check2)
                infoCheck2.visibility = View.VISIBLE
                val infoCheck1 = findViewById<AppCompatImageView>(R.id.info_check1)
                infoCheck1.visibility = View.INVISIBLE
                deadlineSelected = true
            }
        } ?: let {
            // no paid fee mode on the space: fall back to the last cached choice
            val modeCacheKey: String = LogUtils.getPreference(
                this@CostDurationActivity,
                AppConfig.costDurationCache,
                ""
            )
            // "period" highlights the time row, an empty value highlights neither row, and any
            // other cached string highlights the date row. deadlineSelected stays false on this
            // path.
            when (modeCacheKey) {
                "period" -> {
                    val svgCostFixTime = findViewById<FrameLayout>(R.id.svg_cost_fix_time)
                    svgCostFixTime.background = selectedBackground
                    val svgCostFixDate = findViewById<FrameLayout>(R.id.svg_cost_fix_date)
                    svgCostFixDate.setBackgroundResource(R.drawable.default_create_info_select_button)
                    val infoCheck1 = findViewById<AppCompatImageView>(R.id.info_check1)
                    infoCheck1.visibility = View.VISIBLE
                    val infoCheck2 = findViewById<AppCompatImageView>(R.id.info_check2)
                    infoCheck2.visibility = View.INVISIBLE
                }
                "" -> {
                    val svgCostFixDate = findViewById<FrameLayout>(R.id.svg_cost_fix_date)
                    svgCostFixDate.setBackgroundResource(R.drawable.default_create_info_select_button)
                    val svgCostFixTime = findViewById<FrameLayout>(R.id.svg_cost_fix_time)
                    svgCostFixTime.setBackgroundResource(R.drawable.default_create_info_select_button)
                    val infoCheck1 = findViewById<AppCompatImageView>(R.id.info_check1)
                    infoCheck1.visibility = View.INVISIBLE
                    val infoCheck2 = findViewById<AppCompatImageView>(R.id.info_check2)
                    infoCheck2.visibility = View.INVISIBLE
                }
                else -> {
                    val svgCostFixDate = findViewById<FrameLayout>(R.id.svg_cost_fix_date)
                    svgCostFixDate.background = selectedBackground
                    val svgCostFixTime = findViewById<FrameLayout>(R.id.svg_cost_fix_time)
                    svgCostFixTime.setBackgroundResource(R.drawable.default_create_info_select_button)
                    val infoCheck2 = findViewById<AppCompatImageView>(R.id.info_check2)
                    infoCheck2.visibility = View.VISIBLE
                    val infoCheck1 = findViewById<AppCompatImageView>(R.id.info_check1)
                    infoCheck1.visibility = View.INVISIBLE
                }
            }

        }
        // Uses the fee only for paid spaces, matching the condition on the starting mode above.
        val fee = selectie?.space?.membership_fee?.takeIf { costedSpace }
        val fixDateDuration = findViewById<AppCompatTextView>(R.id.fixDateDuration)
        // Both timestamps must be nonzero to show a range. The text is the period_data string
        // followed by formatDate(startTime), "-" and formatDate(endTime); if either timestamp is
        // zero, the default date is shown instead.
        if (fee != null && fee.endTime != 0L && fee.startTime != 0L) {
            fixDateDuration.text =
                "${resString(this@CostDurationActivity, R.string.period_data)}${DateUtils.formatDate(
                    fee.startTime
                )}-${DateUtils.formatDate(fee.endTime)}"
        } else {
            fixDateDuration.text =
                "${resString(this@CostDurationActivity, R.string.period_data)}${DateUtils.getDefaultDate()}"
        }

        val relativeFixTime = findViewById<RelativeLayout>(R.id.relative_fix_time)
        // Selecting the time row repaints it as chosen and the date row as unchosen, the reverse
        // of the date row's handler below.
        relativeFixTime.setOnClickListener {
            val svgCostFixTime = findViewById<FrameLayout>(R.id.svg_cost_fix_time)
            svgCostFixTime.background = selectedBackground
            val svgCostFixDate = findViewById<FrameLayout>(R.id.svg_cost_fix_date)
            svgCostFixDate.setBackgroundResource(R.drawable.default_create_info_select_button)
            val infoCheck1 = findViewById<AppCompatImageView>(R.id.info_check1)
            infoCheck1.visibility = View.VISIBLE
            val infoCheck2 = findViewById<AppCompatImageView>(R.id.info_check2)
            infoCheck2.visibility = View.INVISIBLE

            // The warning appears only when the screen opened on a paid space whose stored mode
            // was not "period". It is hidden again if the date row is tapped.
            if (deadlineSelected) {
                val changeToFixTimeWarning = findViewById<AppCompatTextView>(R.id.changeToFixTimeWarning)
                changeToFixTimeWarning.visibility = View.VISIBLE
            }
            selectedMode = "period"
            // Posts the event before caching the choice. The cached value is what the fallback
            // branch reads the next time a space without a paid fee mode opens this screen.
            EventBus.getDefault().post(ModeChangedEvent("period"))
            LogUtils.putPreference(
                this@CostDurationActivity,
                AppConfig.costDurationCache,
                "period"
            )
        }

        val relativeFixDate = findViewById<RelativeLayout>(R.id.relative_fix_date)
        // Never runs for a paid space opened in "period" mode, because the row was disabled above.
        relativeFixDate.setOnClickListener {
            val svgCostFixDate = findViewById<FrameLayout>(R.id.svg_cost_fix_date)
            svgCostFixDate.background = selectedBackground
            val svgCostFixTime = findViewById<FrameLayout>(R.id.svg_cost_fix_time)
            svgCostFixTime.setBackgroundResource(R.drawable.default_create_info_select_button)
            val infoCheck2 = findViewById<AppCompatImageView>(R.id.info_check2)
            infoCheck2.visibility = View.VISIBLE
            val infoCheck1 = findViewById<AppCompatImageView>(R.id.info_check1)
            infoCheck1.visibility = View.INVISIBLE

            val changeToFixTimeWarning = findViewById<AppCompatTextView>(R.id.changeToFixTimeWarning)
            changeToFixTimeWarning.visibility = View.INVISIBLE
            // Saves "deadline", which the cache branch above treats as "highlight the date row"
            // because it is neither "period" nor empty.
            selectedMode = "deadline"
            EventBus.getDefault().post(ModeChangedEvent("deadline"))
            LogUtils.putPreference(
                this@CostDurationActivity,
                AppConfig.costDurationCache,
                "deadline"
            )
        }


    }


    /**
     * Callers open the screen through start so the identifier extra is set; the exit animation in
     * finish mirrors the enter animation used here.
     */
    companion object Launcher {
        fun start(activity: Activity, identifier: String) {
            val intent = Intent(activity, CostDurationActivity::class.java)
            intent.putExtra(IntentKeys.identifier, identifier)
            activity.startActivity(intent)
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }


    /**
     * Must run after setContentView, because it looks up the toolbar and title views in the
     * inflated layout. The navigation icon closes the screen through finish.
     */
    private fun onPageStarted() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.navigationIcon = resDrawable(this, R.drawable.svg_back_dark)
        val toolbar1 = findViewById<Toolbar>(R.id.toolbar)
        toolbar1.setNavigationOnClickListener {
            finish()
        }
        val midTitle = findViewById<EmojiAppCompatTextView>(R.id.midTitle)
        midTitle.text = resString(this, R.string.setting_validity)
    }


    /**
     * Any close path that calls finish, including the toolbar's navigation icon, plays the reverse
     * slide of the one used in Launcher.start.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }
}
