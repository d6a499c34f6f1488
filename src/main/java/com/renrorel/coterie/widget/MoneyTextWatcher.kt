package com.renrorel.coterie.widget

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Keeps a money input to at most two decimals ("." alone becomes "0.") and hands each accepted
 * text to [onChanged].
 */
class MoneyTextWatcher(private val editText: EditText, private val onChanged: (String) -> Unit) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val text = s?.toString() ?: ""
        val dot = text.indexOf('.')
        val fixed = when {
            text.startsWith(".") -> "0$text"
            dot >= 0 && text.length - dot - 1 > 2 -> text.substring(0, dot + 3)
            else -> text
        }
        if (fixed != text) {
            // Setting the fixed text runs this watcher again, which then reports it.
            editText.setText(fixed)
            editText.setSelection(fixed.length)
            return
        }
        onChanged(text)
    }
}
