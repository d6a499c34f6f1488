/*
 * Shows one label's name as a chip whose look is fixed at construction. isSelect picks one of two
 * layouts, which is inflated into this LinearLayout, and the view with id text in that layout
 * receives label.name.
 */
package com.renrorel.coterie.widget

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.renrorel.coterie.R
import com.renrorel.coterie.model.Label

@SuppressLint("ViewConstructor")
class LabelTextView(
    context: Context,
    label: Label,
    isSelect: Boolean
) : LinearLayout(context) {

    init {
        val inflate = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val textView: TextView = if (isSelect) {
            inflate.inflate(R.layout.layout_label_text_view_check, this, true)
        } else {
            inflate.inflate(R.layout.layout_label_text_view_uncheck, this, true)

        }.findViewById(R.id.text)
        textView.run {
            text = label.name
        }

    }

}
