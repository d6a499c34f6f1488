/*
 * Reacts to each loaded topic menu by filling the owning dialog's menu rows and label list, wiring
 * its buttons, and showing the popup at the bottom of the activity window. One item width is
 * worked out from the item counts and shared by both menu adapters. The close, left-panel and
 * confirm listeners reach the dialog through this observer. A timestamp shared on MoreTopicDialog
 * drops show requests that come less than one second apart.
 */
package com.renrorel.coterie.widget.dialog

import com.renrorel.coterie.extension.screenWidth
import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.card.FlowViewHolder
import com.renrorel.coterie.widget.card.SettingTitleHolder

class LabelPopupObserver(val outer: MoreTopicDialog, private val recyclerView1: RecyclerView, private val line1: View
                              , private val flag: Boolean
                              , private val recyclerView3: RecyclerView, private val closeView: TextView
                              , private val leftPanelView: ImageView, private val confirmView: TextView) : Observer<MoreTopicDialog.TopicMenuLoader> {

    /**
     * c must be non-null; a null update throws at the !!.
     */
    override fun onChanged(c: MoreTopicDialog.TopicMenuLoader?) {
        c!!.run {
            // With no menu items, the first list and its divider are hidden, but the steps below
            // still run.
            if (this.menuItems.isEmpty()) {
                recyclerView1.visibility = View.GONE
                line1.visibility = View.GONE
            }
            // The width is (screen width − 13dp) split into 5.5 slots when either list has more
            // than five items, and into 5 slots otherwise. For example, on a 1080px screen at 3x
            // density, 1041px gives about 189px or about 208px.
            val w = if (this.menuItems.size > 5 || this.moreItems.size > 5) {
                (screenWidth(outer.context) - dp(outer.context, 13f)) / 5.5f
            } else {
                (screenWidth(outer.context) - dp(outer.context, 13f)) / 5.0f
            }
            outer.currentLabelAdapter.b(this.menuItems.map { MoreTopicDialog.MoreTopicItem(it, w, outer.shouldShowItem(it, flag)) })
            outer.recommendLabelAdapter.b(this.moreItems.map { MoreTopicDialog.MoreTopicItem(it, w, outer.shouldShowItem(it, flag)) })
            outer.setCurrentLabels(outer.topic)
            // Labels are set and loaded on each update before the label adapter is reset and
            // attached to the third list.
            outer.loadLabels(outer.topic)
            outer.labelAdapter.apply {
                e()
                a(FlowViewHolder::class.java, LabelItemClickListener(this, this@LabelPopupObserver))
                a(SettingTitleHolder::class.java)
            }.a(recyclerView3)

            closeView.setOnClickListener(DismissPopupClickListener(this@LabelPopupObserver))
            leftPanelView.setOnClickListener(LeftPanelClickListener(this@LabelPopupObserver))
            confirmView.setOnClickListener(UpdateLabelsClickListener(this@LabelPopupObserver))

            try {
                // Ignore repeated show requests within one second
                if (MoreTopicDialog.timestamp != 0L) {
                    // For example, a second request 400ms after the last show returns here without
                    // showing, while one that comes 1000ms or more later goes on.
                    if (System.currentTimeMillis() - MoreTopicDialog.timestamp < 1000) {
                        return
                    }
                }
                // The window is dimmed before showing. If showing throws, the catch clears the
                // timestamp so the next request is not dropped, and restores full alpha.
                outer.setWindowAlpha(0.5F)
                MoreTopicDialog.timestamp = System.currentTimeMillis()
                outer.dialog.showAtLocation((outer.context as Activity).window.decorView, Gravity.BOTTOM, 0, 0)
            } catch (exception: Exception) {
                MoreTopicDialog.timestamp = 0L
                outer.setWindowAlpha(1.0F)
            }
        }
    }
}
