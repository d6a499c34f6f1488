/*
 * Shows tips in a seven-column grid inside a RecyclerView item and passes finger lifts on to the
 * parent view as clicks. Each bind sets the touch listener and layout manager again on the same
 * view.
 */
package com.renrorel.coterie.widget.card

import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.model.Tip
import com.renrorel.coterie.extension.subList as limitList
import com.werb.library.MoreAdapter
import com.werb.library.MoreViewHolder

class TipGridViewHolder(containerView: View) : MoreViewHolder<List<Tip>>(containerView) {

    private val adapter: MoreAdapter = MoreAdapter()

    override fun bindData(data: List<Tip>, payloads: List<Any>) {


        containerView.setOnTouchListener { v, event ->

            if (event.actionMasked == MotionEvent.ACTION_UP) {
                val parent = containerView.parent
                if (parent is View) {
                    parent.performClick()
                }

            }

            // Returning false leaves the event unconsumed, so the grid still handles its own
            // touches.
            return@setOnTouchListener false
        }

        adapter.a(TipViewHolder2::class.java)

        adapter.a(containerView as RecyclerView)

        (containerView as RecyclerView).layoutManager = GridLayoutManager(containerView.context, 7)


        limitList(data.toMutableList(), 0, 21).apply {
            // The flag is cleared first because these Tip objects are the same ones held in data
            // and may still carry it from an earlier bind. With more than 21 tips, the last shown
            // cell becomes the more cell.
            forEach { it.more = false }
            if (data.size > 21) {
                last().more = true
            }
        }.let { adapter.b(it) }
    }
}
