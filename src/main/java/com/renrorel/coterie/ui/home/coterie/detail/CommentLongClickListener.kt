/*
 * Long-press handler that shows the activity's copy popup anchored on the content text view.
 */
package com.renrorel.coterie.ui.home.coterie.detail

import android.view.View
import android.widget.TextView
import com.renrorel.coterie.R
import com.renrorel.coterie.model.CommentReply
import com.renrorel.coterie.widget.ClickTextView
import com.renrorel.coterie.widget.ContentSerializable

class CommentLongClickListener(private val serializable: ContentSerializable?, private val activity: CommentDetailActivity, private val reply: CommentReply?) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        // When no serializable content is given, the popup receives the text currently shown in
        // the content view instead.
        activity.pop.showCopyPopup(activity.findViewById<ClickTextView>(R.id.content) as TextView, activity.identifier, serializable ?: activity.findViewById<ClickTextView>(R.id.content).text)
        // Returning true consumes the long press, so no ordinary click follows it.
        return true
    }
}
