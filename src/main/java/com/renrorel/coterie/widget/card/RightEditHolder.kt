package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.werb.library.c_2

@com.werb.library.d.a_2(a = R.layout.layout_right_edit)
class RightEditHolder(containerView: View) : c_2<RightEdit>(containerView) {

  override fun a(data: RightEdit, payloads: List<Any>) {
    // The listener is detached before setText so that filling in the stored text does not fire it.
    // It is attached again at the end, so one bind never leaves it attached twice.
    a().findViewById<AppCompatEditText>(ViewIds.edit)
      .removeTextChangedListener(data.textChangeListener)

    a().findViewById<AppCompatTextView>(ViewIds.title).text = data.title
    a().findViewById<AppCompatEditText>(ViewIds.edit).hint = data.hint
    a().findViewById<AppCompatEditText>(ViewIds.edit).setText(data.text)
    // Puts the cursor after the filled-in text.
    a().findViewById<AppCompatEditText>(ViewIds.edit).setSelection(data.text.length)

    a().findViewById<AppCompatEditText>(ViewIds.edit)
      .addTextChangedListener(data.textChangeListener)
  }
}
