/*
 * Collects actions through the add methods before showing, then builds a full-width column from
 * them in createContentView. The column uses the shared dialogColumn and dialogButton helpers with
 * 16dp padding.
 */
package com.renrorel.coterie.widget.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.extension.dpToPx

/**
 * A question with several answers, one row each in the order added: the primary answer in the
 * accent colour, a colored one in its own colour. Each answer runs its action, then closes.
 */
class AskMoreDialog : BaseFragmentDialog() {

    /**
     * A row's action; a null color means the default text colour unless primary is true.
     */
    private class Action(val text: CharSequence, @ColorInt val color: Int?, val primary: Boolean, val run: () -> Unit)

    private var titleText: CharSequence? = null
    private var messageText: CharSequence? = null
    @ColorInt
    private var accentColor = 0
    private val actions = mutableListOf<Action>()

    init {
        setDialogWidth(ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun setTitleText(text: CharSequence?) {
        titleText = text
    }

    fun setMessageText(text: CharSequence?) {
        messageText = text
    }

    fun setAccentColor(@ColorInt color: Int) {
        accentColor = color
    }

    fun addPrimaryAction(text: CharSequence, action: () -> Unit) {
        actions.add(Action(text, null, true, action))
    }

    fun addAction(text: CharSequence, action: () -> Unit) {
        actions.add(Action(text, null, false, action))
    }

    fun addColoredAction(text: CharSequence, @ColorInt color: Int, action: () -> Unit) {
        actions.add(Action(text, color, false, action))
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val pad = dpToPx(context, 16f)
        val root = dialogColumn(context, pad, titleText)
        // The message sits between the title and the buttons, with half the padding above and
        // below it.
        messageText?.let { root.addView(AppCompatTextView(context).apply { text = it; setPadding(0, pad / 2, 0, pad / 2) }) }
        actions.forEach { action ->
            root.addView(dialogButton(context, pad, action.text) {
                action.run()
                // Dismissing with state loss allowed lets a click close the dialog even after the
                // host has saved its state.
                dismissAllowingStateLoss()
            }.apply {
                // An explicit colour wins. Otherwise a primary row takes accentColor when it is
                // non-zero, and any other row keeps the default colour. So a primary row with
                // accent 0xFF2196F3 turns blue, while a plain row does not change.
                gravity = Gravity.CENTER
                (action.color ?: accentColor.takeIf { action.primary && it != 0 })?.let { setTextColor(it) }
            })
        }
        return root
    }

    companion object {
        fun newInstance() = AskMoreDialog()
    }
}
