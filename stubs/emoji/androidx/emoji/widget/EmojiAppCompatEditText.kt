// Stand-in for androidx.emoji's EmojiAppCompatEditText (not served): a plain AppCompatEditText;
// the platform font draws the emoji.
package androidx.emoji.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

open class EmojiAppCompatEditText @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context!!, attrs, defStyleAttr)
