/*
 * Binds a DotText item by putting its text into the text view of layout_image_and_text; no image
 * is set here.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.werb.library.c_2

@com.werb.library.link.LayoutID(R.layout.layout_image_and_text)
class ImageAndTextViewHolder(containerView: View) : c_2<DotText>(containerView) {

    override fun a(data: DotText, payloads: List<Any>) {
        (a(ViewIds.id.text) as AppCompatTextView).text = data.text
    }
}
