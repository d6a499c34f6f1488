/*
 * Puts a bound string into the empty_text view of its layout, looking the view up again on every
 * bind.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.werb.library.MoreViewHolder

class EmptyTextViewHolder2 (containerView: View) : MoreViewHolder<String>(containerView) {

    override fun bindData(data: String, payloads: List<Any>) {
        containerView.findViewById<AppCompatTextView>(R.id.empty_text).text = data
    }
}
