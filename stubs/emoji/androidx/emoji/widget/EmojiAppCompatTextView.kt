// Stand-in for androidx.emoji's EmojiAppCompatTextView (not served): a plain AppCompatTextView;
// the platform font draws the emoji.
package androidx.emoji.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

open class EmojiAppCompatTextView @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context!!, attrs, defStyleAttr)
