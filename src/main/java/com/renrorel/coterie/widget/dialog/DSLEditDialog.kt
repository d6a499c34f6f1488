/*
 * Builds a full-width column of a title, a single-line input and a cancel/confirm row aligned to
 * the end. Neither button dismisses when a listener is set for it, so the confirm listener, and
 * any cancel listener, must close the dialog themselves.
 */
package com.renrorel.coterie.widget.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatEditText
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx

/**
 * A one-line input under a title, with cancel and confirm; confirm hands the trimmed text to the
 * confirm listener (an empty text too: the listener decides).
 */
class DSLEditDialog : BaseFragmentDialog() {

    private var title: String? = null
    @ColorInt
    private var themeColor = 0
    private var confirmListener: ((String) -> Unit)? = null
    private var cancelListener: (() -> Unit)? = null

    init {
        setDialogWidth(ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun setThemeColor(@ColorInt color: Int) {
        themeColor = color
    }

    fun setOnConfirmListener(listener: (String) -> Unit) {
        confirmListener = listener
    }

    /** With no cancel listener, cancel just closes the dialog. */
    fun setOnCancelListener(listener: () -> Unit) {
        cancelListener = listener
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val pad = dpToPx(context, 16f)
        // A null title becomes an empty string, so the title row is still added, just blank.
        val root = dialogColumn(context, pad, title.orEmpty())
        val input = AppCompatEditText(context).apply {
            setHint(R.string.label_input_hint)
            setSingleLine()
        }
        root.addView(input)
        val buttons = LinearLayout(context).apply { gravity = Gravity.END }
        buttons.addView(dialogButton(context, pad, getString(R.string.cancel)) {
            // invoke() on a set listener yields Unit, never null, so dismissAllowingStateLoss runs
            // only when no cancel listener was set.
            cancelListener?.invoke() ?: dismissAllowingStateLoss()
        }.apply { id = R.id.cancel })
        buttons.addView(dialogButton(context, pad, getString(R.string.confirm)) {
            // Surrounding blanks are trimmed, so "  ab " arrives as "ab" and blank input arrives
            // as an empty string; the dialog stays open.
            confirmListener?.invoke(input.text?.toString()?.trim().orEmpty())
        }.apply { if (themeColor != 0) setTextColor(themeColor) })
        root.addView(buttons)
        return root
    }

    companion object {
        fun newInstance() = DSLEditDialog()
    }
}
