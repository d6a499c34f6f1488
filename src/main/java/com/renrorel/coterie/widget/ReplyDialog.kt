/*
 * Builds an AlertDialog around one EditText from values stored on ReplyDialogBuilder. The setters
 * only store a value and return the builder for chaining, and build() reads them once, so setter
 * calls after build() do not change a dialog already built. The field made by build() is kept so
 * that showKeyboard() can focus it, which makes the order build(), show the dialog, then
 * showKeyboard().
 */
package com.renrorel.coterie.widget

import android.app.Dialog
import android.content.Context
import android.text.InputFilter
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

/**
 * A dialog for typing a short reply: a title, one text field of at most maxLength characters,
 * and two buttons whose listeners get the dialog and the typed text.
 */
class ReplyDialog {

    class DialogCallbacks {
        interface DialogButtonListener {
            fun onClick(dialog: Dialog, text: String)
        }
    }

    class ReplyDialogBuilder(private val context: Context) {
        /**
         * A string resource id; 0 leaves the dialog without a title.
         */
        private var title = 0
        /**
         * At 0 or less the text has no limit; above 0 a LengthFilter stops input at that many
         * characters.
         */
        private var maxLength = 0
        /**
         * Label resource and listener of the button; a button left null is not added to the
         * dialog.
         */
        private var positive: Pair<Int, DialogCallbacks.DialogButtonListener>? = null
        private var negative: Pair<Int, DialogCallbacks.DialogButtonListener>? = null
        /**
         * The field of the latest build(); each build() makes a new one, so showKeyboard() acts on
         * the last dialog built and does nothing before any build().
         */
        private var input: EditText? = null

        fun setTitle(title: Int) = apply { this.title = title }

        fun setMaxLength(maxLength: Int) = apply { this.maxLength = maxLength }

        fun setPositiveButton(text: Int, listener: DialogCallbacks.DialogButtonListener) =
            apply { positive = text to listener }

        fun setNegativeButton(text: Int, listener: DialogCallbacks.DialogButtonListener) =
            apply { negative = text to listener }

        fun build(): Dialog {
            val edit = EditText(context)
            if (maxLength > 0) edit.filters = arrayOf(InputFilter.LengthFilter(maxLength))
            input = edit
            val builder = AlertDialog.Builder(context).setView(edit)
            if (title != 0) builder.setTitle(title)
            // The text is read when the button is clicked, not when the dialog is built.
            positive?.let { (text, listener) ->
                builder.setPositiveButton(text) { d, _ -> listener.onClick(d as Dialog, edit.text.toString()) }
            }
            negative?.let { (text, listener) ->
                builder.setNegativeButton(text) { d, _ -> listener.onClick(d as Dialog, edit.text.toString()) }
            }
            return builder.create()
        }

        /** Focuses the text field of the built dialog and opens the keyboard on it. */
        fun showKeyboard() {
            val edit = input ?: return
            edit.requestFocus()
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT)
        }
    }
}
