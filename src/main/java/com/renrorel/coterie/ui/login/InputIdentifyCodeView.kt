/*
 * A numeric text field capped at six characters. After every edit it tells its single listener
 * whether exactly six digits are present, and asks it to hide any tip.
 */
package com.renrorel.coterie.ui.login

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/** The field for a six-digit verification code; tells its listener when the code is complete. */
class InputIdentifyCodeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {

    /**
     * Only one listener is held: a later setCodeListener replaces the earlier one, and edits made
     * before any call notify nobody.
     */
    private var listener: CodeChangeListener? = null

    /**
     * Never null; an unset text reads as an empty string.
     */
    val code: String get() = text?.toString().orEmpty()

    init {
        inputType = InputType.TYPE_CLASS_NUMBER
        // The length filter cuts any longer input, pasted text included, to six characters, so the
        // complete flag is true exactly at the cap.
        filters = arrayOf(InputFilter.LengthFilter(CODE_LENGTH))
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val complete = s?.length == CODE_LENGTH
                listener?.onInputComplete(complete)
                // onTipsChange always receives false, whatever the length, so a shown tip is
                // hidden on each edit.
                listener?.onTipsChange(false)
            }
        })
    }

    fun setCodeListener(listener: CodeChangeListener) {
        this.listener = listener
    }

    companion object {
        const val CODE_LENGTH = 6

        interface CodeChangeListener {
            fun onInputComplete(isNumberComplete: Boolean)
            fun onTipsChange(isNumberComplete: Boolean)
        }
    }
}
