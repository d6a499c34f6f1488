/*
 * Keeps a horizontal, drag-sortable row of spaces in step with the view model's list. The observer
 * copies each new list into spaces unless it matches by identifier and name. The adapter draws
 * from spaces. The touch callback reorders spaces in place and sets moved; on release it sends the
 * whole order once and clears moved.
 */
package com.renrorel.coterie

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.model.Coterie

/**
 * The user's spaces in home's drawer (CoterieViewModel.coterieListLiveData): a tap opens the space
 * as the card openers do (NewHomeActivity.openSpace); a long press drags it to another place, and
 * the new order goes to the server once it is dropped (CoterieViewModel.reorderCoteries).
 */
class SpaceListInHome(private val activity: NewHomeActivity, private val viewModel: CoterieViewModel, list: RecyclerView) {

    private val spaces = ArrayList<Coterie>()
    /**
     * Set by onMove and cleared in clearView, so a press released without a move sends no order.
     */
    private var moved = false

    private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = spaces.size

        // The layout's root must be a TextView, because onBindViewHolder casts itemView to one.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.layout_home_space, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val space = spaces[position]
            (holder.itemView as TextView).text = space.name
            holder.itemView.setOnClickListener {
                activity.findViewById<DrawerLayout>(R.id.homeDrawer).closeDrawers()
                NewHomeActivity.openSpace(activity, space)
            }
        }
    }

    private val drag = object : ItemTouchHelper.Callback() {
        // Drag only, left or right to suit the horizontal row; swipe flags are 0, so onSwiped
        // never runs.
        override fun getMovementFlags(view: RecyclerView, holder: RecyclerView.ViewHolder) =
            makeMovementFlags(ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0)

        override fun onMove(view: RecyclerView, holder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            val from = holder.adapterPosition
            val to = target.adapterPosition
            // E.g. from 0 to 2 on [A, B, C]: removeAt takes A and leaves [B, C], then add puts it
            // last, giving [B, C, A].
            spaces.add(to, spaces.removeAt(from))
            adapter.notifyItemMoved(from, to)
            viewModel.updateCoterieOrder(from, to)
            view.post(InvalidateDecorationsRunnable(view))
            moved = true
            return true
        }

        override fun onSwiped(holder: RecyclerView.ViewHolder, direction: Int) {}

        override fun onSelectedChanged(holder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(holder, actionState)
            if (holder != null && actionState == ItemTouchHelper.ACTION_STATE_DRAG) holder.itemView.post(ScaleItemRunnable(holder))
        }

        override fun clearView(view: RecyclerView, holder: RecyclerView.ViewHolder) {
            super.clearView(view, holder)
            holder.itemView.animate().scaleX(1f).scaleY(1f).setDuration(100).start()
            // One request per drag, holding every identifier in the order spaces has on release.
            if (moved) viewModel.reorderCoteries(ArrayList(spaces.map { it.identifier }))
            moved = false
        }
    }

    init {
        list.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        list.adapter = adapter
        ItemTouchHelper(drag).attachToRecyclerView(list)
        viewModel.coterieListLiveData.observe(activity, Observer { shown ->
            // a list in the order the drag gave is already shown
            if (shown.map { it.identifier to it.name } == spaces.map { it.identifier to it.name }) return@Observer
            // Only identifier and name are compared above, so a change in any other field alone is
            // not redrawn.
            spaces.clear()
            spaces.addAll(shown)
            adapter.notifyDataSetChanged()
        })
    }
}
