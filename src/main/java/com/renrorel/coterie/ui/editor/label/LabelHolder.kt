package com.renrorel.coterie.ui.editor.label

import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.model.Label
import com.werb.library.c_2
import kotlinx.android.synthetic.main.item_editor_label.*

/** A label the post can carry; a tap (on labelContain) selects or clears it. */
@com.werb.library.link.LayoutID(R.layout.item_editor_label)
class LabelHolder(containerView: View) : c_2<Label>(containerView) {
    override fun a(data: Label, payloads: List<Any>) {
        labelName.text = data.name
        labelContain.isSelected = data.isClicked
        addOnClickListener(labelContain)
    }
}
