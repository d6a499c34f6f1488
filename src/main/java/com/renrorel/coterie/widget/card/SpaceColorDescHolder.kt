/*
 * Shows a coterie's theme colors as a horizontal list and lets the user pick one. Each bind hands
 * the response's theme_colors to the adapter. A tap marks only the tapped color as checked,
 * redraws the list and, if that color has an id, posts a ColorIdHolder event on the default
 * EventBus.
 */
package com.renrorel.coterie.widget.card

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.CoterieColorResponse
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.model.ThemeColor
import com.werb.library.MoreAdapter
import com.werb.library.c_2
import kotlinx.android.synthetic.main.layout_space_desc_color.*

@com.werb.library.link.LayoutID(R.layout.layout_space_desc_color)
class SpaceColorDescHolder(containerView: View) : c_2<CoterieColorResponse>(containerView) {

    private val adapter = MoreAdapter()

    init {
        adapter.a(com.werb.library.link.RegisterItem(R.layout.layout_coterie_color, ThemeColorViewHolder::class.java, object : com.werb.library.action.MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                // 选择前，都需要取消所有选中的color
                // 选择后，只选position对应的color
                var themaColorId = ""
                adapter.a().forEach {
                    if (it is ThemeColor) {
                        // The check flag comes from comparing each color's index with the tapped
                        // position. Tapping position 2 of four colors checks only the third and
                        // unchecks the rest, and items that are not ThemeColor are skipped.
                        it.check = adapter.a().indexOf(it) == position
                        if (it.check) {
                            // A null id becomes empty, which keeps the event below from being
                            // posted.
                            themaColorId = it.id ?: ""
                        }
                    }
                }
                // The whole list is redrawn because the color checked before may sit at any
                // position.
                adapter.notifyDataSetChanged()

                if (!themaColorId.isBlank()) {
                    org.greenrobot.eventbus.EventBus.getDefault().post(ColorIdHolder(themaColorId))
                }
            }

        }))

        adapter.a(recyclerView)
        recyclerView.addItemDecoration(SpaceItemDecoration())
        recyclerView.layoutManager = LinearLayoutManager(containerView.context, LinearLayoutManager.HORIZONTAL, false)
    }

    override fun a(data: CoterieColorResponse, payloads: List<Any>) {
        adapter.b(data.theme_colors)
    }

    inner class SpaceItemDecoration : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // With no layout manager no offsets are set, which also guards the !! below.
            parent.layoutManager ?: return

            val position = parent.getChildLayoutPosition(view)

            // The first item gets space only on its right, the last only on its left and the
            // others on both, so neighbours end up 10dp apart. A one-item list takes the first
            // branch.
            if (position == 0) {
                outRect.right = dp(MyApp.instance, 5f)
            } else if (position == parent.layoutManager!!.itemCount - 1) {
                outRect.left = dp(MyApp.instance, 5f)
            } else {
                outRect.left = dp(MyApp.instance, 5f)
                outRect.right = dp(MyApp.instance, 5f)
            }
        }
    }
}
