/*
 * Builds a full-width column of a title, a small grey message, one single-line input of the chosen
 * input type and a cancel/confirm row. Setters only store the settings, and createContentView
 * reads them, so they must be set before the view is made.
 */
package com.renrorel.coterie.widget.dialog

import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProviders
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.TipViewModel

/**
 * Asks for a tip amount of the giver's own (the last slot of the tip dialog): a title, a message
 * and one input. Confirm hands a non-empty amount to the activity's TipViewModel, which the tip
 * dialog observes, and closes.
 */
class InputDialog : BaseFragmentDialog() {

    private var inputTitle: String? = null
    private var inputMessage: String? = null
    /**
     * Any InputType flags; plain text unless set.
     */
    private var inputType = InputType.TYPE_CLASS_TEXT
    private var autoFocus = false

    init {
        setDialogWidth(ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun setInputTitle(title: String) {
        inputTitle = title
    }

    fun setInputMessage(message: String) {
        inputMessage = message
    }

    fun setInputType(type: Int) {
        inputType = type
    }

    /** Focuses the input and brings up the keyboard when the dialog shows. */
    fun setAutoFocus(autoFocus: Boolean) {
        this.autoFocus = autoFocus
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val pad = dpToPx(context, 16f)
        // A null title still adds an empty title row.
        val root = dialogColumn(context, pad, inputTitle.orEmpty())
        root.addView(AppCompatTextView(context).apply {
            text = inputMessage
            textSize = 13f
            setTextColor(context.getColor(R.color.colorAssistText))
        })
        val input = AppCompatEditText(context).apply {
            // The label reaches the dialog's field, since inside apply a bare inputType would be
            // the EditText's own.
            inputType = this@InputDialog.inputType
            setSingleLine()
        }
        root.addView(input)
        if (autoFocus) {
            input.requestFocus()
            // The keyboard request is posted so it runs on a later pass, once the input is in the
            // window and focused.
            input.post {
                (context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                    ?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
            }
        }
        val buttons = LinearLayout(context).apply { gravity = Gravity.END }
        buttons.addView(dialogButton(context, pad, getString(R.string.cancel)) { dismissAllowingStateLoss() })
        buttons.addView(dialogButton(context, pad, getString(R.string.confirm)) {
            val amount = input.text?.toString()?.trim().orEmpty()
            if (amount.isNotEmpty()) {
                // The view model is scoped to the activity, so every fragment of that activity
                // that asks for TipViewModel gets this same instance and sees the amount.
                ViewModelProviders.of(requireActivity()).get(TipViewModel::class.java).setTipAmount(amount)
            }
            // Confirm closes the dialog either way; an empty amount is just dropped.
            dismissAllowingStateLoss()
        })
        root.addView(buttons)
        return root
    }

    companion object {
        fun newInstance() = InputDialog()
    }
}
