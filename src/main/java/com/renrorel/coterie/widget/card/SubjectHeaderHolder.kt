/*
 * Header row that shows a Subject's date and hands its moreTopic frame to b once.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.model.Subject
import com.werb.library.c_2
import com.werb.library.link.LayoutID

/**
 * 头部，显示日期
 */
@LayoutID(R.layout.layout_view_subject_header)
class SubjectHeaderHolder(containerView: View) : c_2<Subject>(containerView) {

    /**
     * Runs once per holder, so b gets the frame before any bind.
     */
    init {
        b(a().findViewById<FrameLayout>(ViewIds.Id.moreTopic))
    }

    /**
     * Each bind only replaces the time text with subjectDate.
     */
    override fun a(data: Subject, payloads: List<Any>) {
        a().findViewById<AppCompatTextView>(ViewIds.Id.time).text = data.subjectDate
    }

}
