/*
 * Puts a String into the createdTime text view of the layout named by the LayoutID annotation;
 * payloads are ignored.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.werb.library.c_2

@com.werb.library.link.LayoutID(R.layout.layout_space_desc_create_time)
class CreatedTimeViewHolder(containerView: View) :
        c_2<String>(containerView) {

    override fun a(data: String, payloads: List<Any>) {

        (a(R.id.createdTime) as AppCompatTextView).text = data

    }
}
