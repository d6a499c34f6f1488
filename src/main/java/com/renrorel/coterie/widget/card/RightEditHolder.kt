package com.renrorel.coterie.widget.card

import android.text.TextWatcher
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.werb.library.c_2

@com.werb.library.link.LayoutID(R.layout.layout_right_edit)
class RightEditHolder(containerView: View) : c_2<RightEdit>(containerView) {

  private var boundListener: TextWatcher? = null

  override fun a(data: RightEdit, payloads: List<Any>) {
    // The listener attached at the last bind is detached before setText so that filling in the stored text does not fire it.
    // It is attached again at the end, so one bind never leaves it attached twice.
    boundListener?.let {
      a().findViewById<AppCompatEditText>(ViewIds.edit).removeTextChangedListener(it)
    }

    a().findViewById<AppCompatTextView>(ViewIds.title).text = data.title
    a().findViewById<AppCompatEditText>(ViewIds.edit).hint = data.hint
    a().findViewById<AppCompatEditText>(ViewIds.edit).setText(data.text)
    // Puts the cursor after the filled-in text.
    a().findViewById<AppCompatEditText>(ViewIds.edit).setSelection(data.text.length)

    a().findViewById<AppCompatEditText>(ViewIds.edit)
      .addTextChangedListener(data.textChangeListener)
    boundListener = data.textChangeListener
  }
}
