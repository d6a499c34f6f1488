/*
 * Shows the space's goods from an activity-scoped GoodGoodsListViewModel and keeps the selected
 * goods ids in a set shared with the row holder. Rows are reordered by dragging. The adapter's own
 * list is the source of order: drags swap its entries, and the save button sends them in that
 * order. Each new list from the view model replaces the rows and drops selections for goods no
 * longer present. When opened to add, the screen goes straight to the goods form and removes
 * itself from the back stack; otherwise it loads the list.
 */
package com.renrorel.coterie.ui.mall

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.mall.model.GoodsInfo
import com.renrorel.coterie.ui.mall.viewModel.GoodGoodsListViewModel
import com.renrorel.coterie.widget.card.GoodsSelectViewHolder
import java.util.Collections

/**
 * The mall's goods management (actionToManage, ManageArgs): the space's goods in
 * GoodsSelectViewHolder rows; a tap selects a row, its handle (or a long press) drags it. The
 * selected goods are taken off the shelf, the order is saved, and the goods form adds goods (in
 * this screen's place when the args ask for adding).
 */
class GoodsManageFragment : AppBaseFragment() {

    /**
     * Scoped to the activity, so the goods form's addGoods call reaches this same instance and
     * therefore this list.
     */
    private val viewModel by lazy { ViewModelProvider(requireActivity()).get(GoodGoodsListViewModel::class.java) }
    private val adapter = com.werb.library.MoreAdapter()
    /**
     * Ids of the selected goods. The same set is handed to the row holder under
     * "selectGoodsInfoIds", so each row can show its state.
     */
    private val selected = HashSet<String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_goods_manage, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = ManageArgs.fromBundle(requireArguments())
        val list = view.findViewById<RecyclerView>(R.id.recyclerView)
        val drag = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            // Long-press starting is off, so a drag starts only through startDrag from the click
            // listener below.
            override fun isLongPressDragEnabled() = false
            override fun onSwiped(holder: RecyclerView.ViewHolder, direction: Int) {}
            override fun onMove(view: RecyclerView, from: RecyclerView.ViewHolder, to: RecyclerView.ViewHolder): Boolean {
                // The item moves by swapping neighbours as it crosses rows. For example, dragging
                // row 0 down to row 2 swaps 0 with 1, then 1 with 2.
                Collections.swap(adapter.a(), from.adapterPosition, to.adapterPosition)
                adapter.notifyItemMoved(from.adapterPosition, to.adapterPosition)
                return true
            }
        })
        adapter.a(GoodsSelectViewHolder::class.java, mapOf("selectGoodsInfoIds" to selected, "identifier" to args.identifier),
            object : com.werb.library.action.MoreClickListener() {
                override fun onItemClick(view: View, position: Int) {
                    val id = (adapter.a(position) as GoodsInfo).id ?: return
                    // Toggles the selection: remove returns false when the id was absent, and the
                    // id is then added. Goods without an id cannot be selected.
                    if (!selected.remove(id)) selected.add(id)
                    // The payload is the new selected state, so the row can rebind in part.
                    adapter.notifyItemChanged(position, id in selected)
                }

                override fun onItemLongClick(view: View, position: Int): Boolean {
                    list.findViewHolderForAdapterPosition(position)?.let { drag.startDrag(it) }
                    return true
                }

                override fun onItemTouch(view: View, event: MotionEvent, position: Int): Boolean {
                    // A touch-down reported for the row starts a drag at once. Returning false
                    // leaves the event to the other handlers.
                    if (event.actionMasked == MotionEvent.ACTION_DOWN) onItemLongClick(view, position)
                    return false
                }
            })
        adapter.a(list)
        drag.attachToRecyclerView(list)

        view.findViewById<View>(R.id.goodsAdd).setOnClickListener { addGoods(args) }
        view.findViewById<View>(R.id.goodsOffShelf).setOnClickListener {
            // With nothing selected, the button does nothing.
            if (selected.isNotEmpty()) viewModel.deleteGoods(args.identifier, selected.toList())
        }
        view.findViewById<View>(R.id.goodsSaveSort).setOnClickListener {
            viewModel.saveGoods(args.identifier, adapter.a().filterIsInstance<GoodsInfo>().toMutableList())
        }
        viewModel.goodsListLiveData.observe(viewLifecycleOwner, Observer {
            // Drops ids whose goods have left the list, so goods already taken off the shelf are
            // not sent again.
            selected.retainAll(it.mapNotNull { goods -> goods.id })
            adapter.c()
            adapter.b(it.toList())
        })
        // asked to add: the goods form takes this screen's place
        if (args.add) addGoods(args, NavOptions.Builder().setPopUpTo(R.id.GoodsManageFragment, true).build())
        else viewModel.loadGoodsList(args.identifier)
    }

    /**
     * The form always gets ManageArgs without the add flag, so it creates new goods in this space.
     */
    private fun addGoods(args: ManageArgs, options: NavOptions? = null) =
        findNavController().navigate(R.id.EditGoodsInfoFragment, ManageArgs(args.identifier).toBundle(), options)
}
