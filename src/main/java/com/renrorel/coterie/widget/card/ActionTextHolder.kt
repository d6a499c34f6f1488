/*
 * Binds one action label to a text view and styles it by comparing the label with the localized
 * delete and cancel strings. Color, padding and row height are all written on every bind, so
 * nothing from an earlier label carries over.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.colorOf as resColor
import com.renrorel.coterie.extension.stringOf as resString
import com.werb.library.c_2

class ActionTextHolder(containerView: View) : c_2<String>(containerView) {
    private val textView: AppCompatTextView = containerView.findViewById(ViewIds.text)

    /**
     * The delete test uses contains and runs first, so any label that includes the delete word
     * takes the accent color. Cancel must match exactly to get the gray color.
     */
    override fun a(data: String, payloads: List<Any>) {
        textView.tag = data
        textView.text = data
        when {
            data.contains(itemView.context.resString(R.string.delete)) -> {
                textView.setTextColor(itemView.context.resColor(R.color.colorAccent))
            }
            data.equals(itemView.context.resString(R.string.cancel)) -> {
                textView.setTextColor(itemView.context.resColor(R.color.color_758C94))
            }
            else -> {
                textView.setTextColor(itemView.context.resColor(R.color.colorTitleTextLevel1))
            }
        }
        // Cancel rows get 15dp above and below, and all other rows get 10dp. The sizes are
        // converted to pixels for the current screen density.
        val cancelPadding = itemView.context.dpToPx(15f)
        val defaultPadding = itemView.context.dpToPx(10f)
        if (data.equals(itemView.context.resString(R.string.cancel))) 
            textView.setPadding(0, cancelPadding, 0, cancelPadding) 
        else 
            textView.setPadding(0, defaultPadding, 0, defaultPadding)
        // An empty label collapses the row to zero height so it takes no space. Any other label
        // restores WRAP_CONTENT.
        if (data.isEmpty()) {
            itemView.layoutParams.height = 0
        } else {
            itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        b(textView)

    }
}
