package com.renrorel.coterie.widget

import android.content.Context
import android.util.AttributeSet
import androidx.emoji.widget.EmojiAppCompatTextView

/** A text folded to a few lines that spreads to its full length on a tap, and folds again on the next. */
class SpreadTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    EmojiAppCompatTextView(context, attrs, defStyleAttr) {

    private var spread = false

    init {
        maxLines = FOLDED_LINES
        setOnClickListener {
            spread = !spread
            maxLines = if (spread) Int.MAX_VALUE else FOLDED_LINES
        }
    }

    private companion object {
        const val FOLDED_LINES = 3
    }
}
