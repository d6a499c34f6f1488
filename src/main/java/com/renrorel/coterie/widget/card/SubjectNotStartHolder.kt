package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.ViewIds
import com.werb.library.c_2

/**
 * The notice in place of a daily subject that has not started yet.
 */
class SubjectNotStartHolder(containerView: View) : c_2<String>(containerView) {
    override fun a(data: String, payloads: List<Any>) {
        (a(ViewIds.title) as AppCompatTextView).text = data
    }
}
