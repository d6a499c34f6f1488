package com.renrorel.coterie.widget.loading

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.ImageViewCompat
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf

/**
 * The like mark of a topic or comment: tinted in the given colour; a like plays a short pop (the
 * mark grows by the given share and settles back) and then runs the caller's follow-up.
 */
class LikeAnimView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    var liked: Boolean = false
        private set

    /** Puts in the mark, unliked. */
    fun setup() {
        setImageResource(R.drawable.svg_praise_app)
        setLiked(false, context.colorOf(R.color.colorAssistText))
    }

    /** Back to the unliked mark, with any running pop stopped. */
    fun reset() {
        animate().cancel()
        scaleX = 1f
        scaleY = 1f
        setup()
    }

    fun setLiked(liked: Boolean, color: Int) {
        this.liked = liked
        if (drawable == null) setImageResource(R.drawable.svg_praise_app)
        ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(color))
    }

    fun playAnim(color: Int, grow: Float, onEnd: () -> Unit) {
        setLiked(true, color)
        animate().cancel()
        animate().scaleX(1f + grow).scaleY(1f + grow).setDuration(150).withEndAction {
            animate().scaleX(1f).scaleY(1f).setDuration(150).withEndAction(onEnd).start()
        }.start()
    }
}
