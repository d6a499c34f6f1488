/*
 * Binds a join request summary to a row, showing the count badge only for a nonzero count and
 * capping the number it displays.
 */
package com.renrorel.coterie.widget.card

import android.view.View

import androidx.emoji.widget.EmojiAppCompatTextView

import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.model.JoinRequestSummary
import com.werb.library.c_2

@com.werb.library.link.LayoutID(R.layout.layout_notify_join_request)
class JoinRequestCountHolder(containerView: View) :
        c_2<JoinRequestSummary>(containerView) {

    override fun a(data: JoinRequestSummary, payloads: List<Any>) {
        if (data.count == 0) {
            a().findViewById<EmojiAppCompatTextView>(ViewIds.count).visibility = View.GONE
        } else {
            a().findViewById<EmojiAppCompatTextView>(ViewIds.count).visibility = View.VISIBLE
            // Counts above 99 are capped, so 150 shows "99+" while 99 shows "99".
            if (data.count > 99) {
                a().findViewById<EmojiAppCompatTextView>(ViewIds.count).text = "99+"
            } else {
                a().findViewById<EmojiAppCompatTextView>(ViewIds.count).text = data.count.toString()
            }
        }
        // Runs after the badge update in both branches, so a() is passed to b() for a zero count
        // as well.
        b(a())
    }
}
