/*
 * Shows a SettingItemTitle's title in the myGradesType view of the layout_my_grades_item_type
 * layout. No other field of the item is read, and nothing else on the row changes.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.model.SettingItemTitle
import com.werb.library.c_2
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_my_grades_item_type)
class SettingItemTitleViewHolder
constructor(containerView: View) : c_2<SettingItemTitle>(containerView) {
    override fun a(data: SettingItemTitle, payloads: List<Any>) {
        itemView.findViewById<AppCompatTextView>(ViewIds.myGradesType).text = data.title
    }
}
