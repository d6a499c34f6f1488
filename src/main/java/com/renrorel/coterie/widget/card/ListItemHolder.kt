/*
 * Binds one list entry: an ordered item shows a number marker and an unordered one a bullet image.
 * The entry text is built by RichTextBuilder from data.b() and the injected identifier, in the
 * content text color.
 */
package com.renrorel.coterie.widget.card

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.colorOf as getColorCompat
import com.renrorel.coterie.model.ListItem
import com.renrorel.coterie.model.ListType
import com.renrorel.coterie.ui.common.RichTextBuilder
import com.werb.library.inject.Inject
import com.werb.library.c_2
import android.view.View

class ListItemHolder(containerView: View) : c_2<ListItem>(containerView) {

    @Inject("identifier")
    private var identifier = ""

    override fun a(data: ListItem, payloads: List<Any>) {
        // A type other than OL or UL changes neither marker, so both keep the visibility the view
        // last had.
        when (data.c()) {
            // The number is data.a() plus one, so data.a() = 0 shows "1. ".
            ListType.OL -> {
                (a(ViewIds.id.olIndex) as AppCompatTextView).visibility = View.VISIBLE
                (a(ViewIds.id.ulIndex) as AppCompatImageView).visibility = View.GONE
                (a(ViewIds.id.olIndex) as AppCompatTextView).text = "${data.a() + 1}. "
            }
            ListType.UL -> {
                (a(ViewIds.id.ulIndex) as AppCompatImageView).visibility = View.VISIBLE
                (a(ViewIds.id.olIndex) as AppCompatTextView).visibility = View.GONE
            }
            else -> {}
        }

        (a(ViewIds.id.list) as AppCompatTextView).text = RichTextBuilder.buildRichText(
                identifier, data.b(),
                a().context.getColorCompat(R.color.colorContentText),
                false,
                false,
                false,
                false,
                true)
    }
}
