package com.renrorel.coterie.ui.editor.label

import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.ui.common.photopicker.data.AddLabelModel
import com.werb.library.c_2
import kotlinx.android.synthetic.main.item_editor_add_label.*

/** The slot that adds a new label, showing how many labels are selected. */
@com.werb.library.link.LayoutID(R.layout.item_editor_add_label)
class AddLabelHolder(containerView: View) : c_2<AddLabelModel>(containerView) {
    override fun a(data: AddLabelModel, payloads: List<Any>) {
        addLabelCount.text = data.count.toString()
        addOnClickListener(addLabelContain)
    }
}
