package com.renrorel.coterie.widget.dialog

import android.app.Dialog
import android.os.Bundle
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
    private var negativeAction: (() -> Unit)? = null
    private var singleButton = false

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

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(content)
            .setPositiveButton(positiveText ?: getString(android.R.string.ok)) { _, _ -> positiveAction() }
        negativeAction?.takeUnless { singleButton }?.let { action ->
            builder.setNegativeButton(negativeText ?: getString(android.R.string.cancel)) { _, _ -> action() }
        }
        return builder.create()
    }

    companion object {
        fun newInstance() = AskDialog()
    }
}
