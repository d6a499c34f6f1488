package com.renrorel.coterie.widget.punch

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.dpToPxFloat
import com.renrorel.coterie.model.SpaceActivity

/**
 * The check-in button of a punch activity: "Check in" in the space's theme colour, "Late check-in"
 * for a past day that may still be filled in, and a greyed, disabled "Checked in" once a
 * single-check activity has been checked. Clicks are handled by the screen that holds it.
 */
class PunchCheckView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /** How the member stands with today's check-in, as the server reports it (null: not checked). */
    enum class CheckType { SINGLE_CHECKED, PUNCH_FILL }

    /** Where the button is shown; the detail screen gets the larger one. */
    enum class CheckPosition { DETAIL, FEED, FEED_WITH_SUBJECT, PUNCH_FILL }

    var identifier: String = ""
        private set
    var activity: SpaceActivity? = null
        private set
    var checkType: CheckType? = null
        private set
    var position: CheckPosition = CheckPosition.FEED
        private set
    /** The punch setting or record the caller hands on, and the make-up day for PUNCH_FILL. */
    var extra: Any? = null
        private set
    var fillInfo: Any? = null
        private set

    init {
        gravity = Gravity.CENTER
        textSize = 14f
        isClickable = true
        render()
    }

    fun bind(
        identifier: String,
        activity: SpaceActivity?,
        type: CheckType?,
        position: CheckPosition,
        extra: Any? = null,
        fillInfo: Any? = null,
        inFeed: Boolean = false
    ) {
        this.identifier = identifier
        this.activity = activity
        this.checkType = type
        this.position = position
        this.extra = extra
        this.fillInfo = fillInfo
        textSize = if (inFeed) 13f else 14f
        render()
    }

    private fun render() {
        val theme = CoterieStore.getCoterie(identifier)?.space?.theme_color?.color()
            ?: context.colorOf(R.color.colorAccent)
        val checked = checkType == CheckType.SINGLE_CHECKED
        text = context.getString(
            when (checkType) {
                CheckType.SINGLE_CHECKED -> R.string.punch_check_done
                CheckType.PUNCH_FILL -> R.string.punch_check_fill
                null -> R.string.go_punch
            }
        )
        isEnabled = !checked
        val horizontal = dpToPx(context, if (position == CheckPosition.DETAIL) 32f else 16f)
        val vertical = dpToPx(context, if (position == CheckPosition.DETAIL) 10f else 6f)
        setPadding(horizontal, vertical, horizontal, vertical)
        setTextColor(Color.WHITE)
        background = GradientDrawable().apply {
            cornerRadius = dpToPxFloat(context, 18f)
            setColor(if (checked) context.colorOf(R.color.colorAssistText) else theme)
        }
    }
}
