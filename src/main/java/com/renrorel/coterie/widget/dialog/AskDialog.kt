/*
 * Builds a framework AlertDialog from settings that chained setters store in fields, so every
 * setter must be called before the dialog is created. onCreateDialog puts in the title, message
 * and buttons. onStart runs after the dialog is shown and its views exist, and applies the
 * colours, gravities and button layout the builder cannot set.
 */
package com.renrorel.coterie.widget.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * A question with a confirm and a cancel button. Each button runs its action, then closes the
 * dialog; the cancel button shows only when negative(..) was set.
 */
class AskDialog : DialogFragment() {

    var title: CharSequence? = null
    var content: CharSequence? = null
    private var positiveText: CharSequence? = null
    private var negativeText: CharSequence? = null
    private var positiveAction: () -> Unit = {}
    /**
     * Null means no cancel button; negative(..) called with no arguments still sets a no-op
     * action, which is enough to show it.
     */
    private var negativeAction: (() -> Unit)? = null
    private var singleButton = false
    /**
     * This and the other colour and gravity fields stay null unless set, and null leaves the
     * platform's default in place.
     */
    private var okTextColor: Int? = null
    private var cancelTextColor: Int? = null
    private var okTextGravity: Int? = null
    private var contentGravity: Int? = null
    private var verticalButton = false
    private var cancelableOnTouch = true

    fun title(text: CharSequence?): AskDialog = apply { title = text }

    fun content(text: CharSequence?): AskDialog = apply { content = text }

    fun positive(text: CharSequence? = null, action: () -> Unit = {}): AskDialog = apply {
        positiveText = text
        positiveAction = action
    }

    fun negative(text: CharSequence? = null, action: () -> Unit = {}): AskDialog = apply {
        negativeText = text
        negativeAction = action
    }

    /** With true only the confirm button shows, whatever negative(..) set. */
    fun setSingleButton(single: Boolean): AskDialog = apply { singleButton = single }

    fun setOkTextColor(color: Int): AskDialog = apply { okTextColor = color }

    fun setCancelTextColor(color: Int): AskDialog = apply { cancelTextColor = color }

    /** The gravity of the confirm button's text. */
    fun setOkTextAlignStart(gravity: Int): AskDialog = apply { okTextGravity = gravity }

    fun setContentGravity(gravity: Int): AskDialog = apply { contentGravity = gravity }

    /** With true the buttons stand one above the other. */
    fun setVerticalButton(vertical: Boolean): AskDialog = apply { verticalButton = vertical }

    fun setCancelableOnTouch(cancelable: Boolean): AskDialog = apply { cancelableOnTouch = cancelable }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(content)
            .setPositiveButton(positiveText ?: getString(android.R.string.ok)) { _, _ -> positiveAction() }
        // The cancel button is added only when an action was set and single-button mode is off;
        // its text falls back to the platform's cancel string.
        negativeAction?.takeUnless { singleButton }?.let { action ->
            builder.setNegativeButton(negativeText ?: getString(android.R.string.cancel)) { _, _ -> action() }
        }
        return builder.create().apply { setCanceledOnTouchOutside(cancelableOnTouch) }
    }

    override fun onStart() {
        super.onStart()
        // Button and message views are looked up here, after super.onStart() has shown the dialog;
        // a dialog that is not an AlertDialog is left as it is.
        val dialog = dialog as? AlertDialog ?: return
        dialog.findViewById<TextView>(android.R.id.message)?.let { message ->
            contentGravity?.let { message.gravity = it }
            // links in a spanned content answer taps
            if (content is Spanned) message.movementMethod = LinkMovementMethod.getInstance()
        }
        val ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        okTextColor?.let { ok.setTextColor(it) }
        okTextGravity?.let { ok.gravity = it }
        // The cancel button may be absent, so its lookup is null-checked.
        cancelTextColor?.let { dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(it) }
        // Stacking works by turning the buttons' parent vertical, and happens only when that
        // parent is a LinearLayout.
        if (verticalButton) (ok.parent as? LinearLayout)?.orientation = LinearLayout.VERTICAL
    }

    companion object {
        fun newInstance() = AskDialog()
    }
}
