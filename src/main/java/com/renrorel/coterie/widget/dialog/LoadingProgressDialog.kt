/*
 * Wraps a plain, non-cancelable Dialog that holds a horizontal progress bar and a percentage
 * label. The caller creates it with a context, calls show, feeds setProgress and then calls
 * dismiss.
 */
package com.renrorel.coterie.widget.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx

/** A modal upload progress: a bar and its percentage, kept open until dismissed. */
class LoadingProgressDialog(private val context: Context) {

    private val bar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
    private val label = AppCompatTextView(context).apply { gravity = Gravity.CENTER }
    /**
     * The dialog is built on the first use of show, dismiss or isShowing. The bar and label exist
     * before that, so setProgress works on a dialog not yet built.
     */
    private val dialog: Dialog by lazy {
        Dialog(context).apply {
            setCancelable(false)
            val pad = dpToPx(context, 16f)
            setContentView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(pad, pad, pad, pad)
                addView(bar, LinearLayout.LayoutParams(dpToPx(context, 200f), LinearLayout.LayoutParams.WRAP_CONTENT))
                addView(label)
            })
        }
    }

    init {
        setProgress(0)
    }

    /** [progress] in percent, 0 to 100. */
    fun setProgress(progress: Int) {
        // Out-of-range values are clamped, so 150 shows 100 and -5 shows 0.
        val p = progress.coerceIn(0, 100)
        bar.progress = p
        label.text = context.getString(R.string.uploading_progress, p)
    }

    val isShowing: Boolean get() = dialog.isShowing

    fun show() {
        // show and dismiss check isShowing first, so repeated calls do nothing.
        if (!dialog.isShowing) dialog.show()
    }

    fun dismiss() {
        if (dialog.isShowing) dialog.dismiss()
    }
}
