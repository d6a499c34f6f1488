/*
 * Binds a ChildSpace block: a lock overlay, a partition count, a horizontally snapping grid of
 * tiles and a page indicator. Bind first decides whether the block is locked: a non-clickable
 * block, an expired membership or a blocked space each set a toast text. It then picks one or two
 * rows from the partition count and caps the list at maxItems. layoutPartitions reorders and pads
 * the list into whole pages, so the horizontal grid reads row by row within each page. The snap
 * helper and page indicator get the same row and column counts as the layout.
 */
package com.renrorel.coterie.widget.childspace

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.renrorel.coterie.CoterieStore as DataStore
import com.renrorel.coterie.R
import com.renrorel.coterie.base.ui.activity.BaseActivity
import com.renrorel.coterie.common.ext.getActivity
import com.renrorel.coterie.common.ext.onClick
import com.renrorel.coterie.extension.colorOf as color
import com.renrorel.coterie.extension.setVisible as visibility
import com.renrorel.coterie.model.Partition
import com.renrorel.coterie.model.vo.ChildSpace
import com.renrorel.coterie.model.vo.ChildSpaceItem
import com.renrorel.coterie.ui.home.coterie.area.list.AreaListActivity
import com.renrorel.coterie.utils.LogUtils.interceptGuest as isClickIntercepted
import com.renrorel.coterie.utils.show as toast
import com.renrorel.coterie.widget.childspace.snap.ChildSpaceSnapHelper
import com.werb.library.c_2
import kotlinx.android.synthetic.main.layout_view_child_space.view.*

@com.werb.library.link.LayoutID(R.layout.layout_view_child_space)
class ChildSpaceViewHolder(containerView: View) : c_2<ChildSpace>(containerView) {
    private val context = containerView.context
    private val adapter = com.werb.library.MoreAdapter()
    // Tiles per row on one page; the item holder's width calculation also assumes three across.
    private val columns = 3
    // The grid never holds more than this many partitions; when truncated, the last cell becomes
    // see-all.
    private val maxItems = 30

    // Handed to each ChildSpaceItemHolder through the injection map in bind.
    @com.werb.library.inject.Inject("identifier")
    var identifier = ""

    @com.werb.library.inject.Inject("clickAble")
    var clickable = true

    private val snapHelper = ChildSpaceSnapHelper()

    init {
        containerView.childSpaceRV.setHasFixedSize(true)
        containerView.childSpaceRV.isNestedScrollingEnabled = false
        // Placeholder layout; bind replaces it with a grid every time.
        containerView.childSpaceRV.layoutManager = LinearLayoutManager(containerView.context, LinearLayoutManager.HORIZONTAL, false)
    }

    override fun a(data: ChildSpace, payloads: List<Any>) {

        adapter.a(
            ChildSpaceItemHolder::class.java,
            injectValueMap = mapOf("identifier" to identifier)
        )
        adapter.a(containerView.childSpaceRV)
        var emptyTextId = 0
        // A non-clickable block always gets the operation text. Otherwise blocked is checked after
        // expired, so a blocked space takes precedence.
        if (!clickable) {
            emptyTextId = R.string.enter_space_operation_new
        } else {
            val coterie = DataStore.getCoterie(identifier)
            if (coterie != null) {
                if (coterie.me?.expired == true) {
                    emptyTextId = R.string.try_after_renew_pay
                }
                if (coterie.space?.blocked == true) {
                    emptyTextId = R.string.try_after_unblocked
                }
            }
        }

        // Zero means no lock reason, so the overlay is hidden and the grid stays reachable.
        if (emptyTextId > 0) {
            containerView.notClickable.visibility(true)
            containerView.notClickable.setOnClickListener {
                // When the guest check returns true, no toast is shown.
                if (isClickIntercepted(context as AppCompatActivity)) return@setOnClickListener
                context.toast(context.getString(emptyTextId))
            }
        } else {
            containerView.notClickable.visibility(false)
        }
        // Three or fewer partitions fit one row. Four or more use two, for example 4 -> 2 rows.
        val row = if (data.partitions.size > columns) 2 else 1
        // A horizontal grid fills each column top to bottom, so spanCount is the number of rows.
        // Vertical scrolling is disabled so the outer page handles it.
        val layoutManager = object : GridLayoutManager(context, row, GridLayoutManager.HORIZONTAL, false) {
            override fun isAutoMeasureEnabled(): Boolean {
                return true
            }

            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        containerView.childSpaceRV.layoutManager = layoutManager
        containerView.childSpaceCount.text = data.partitionsCount.toString()
        containerView.childSpace2AllGroup.onClick(containerView, View.OnClickListener {
            val activity = containerView.getActivity() ?: return@OnClickListener
            AreaListActivity.start(activity as BaseActivity, identifier)
        })
        // Snapping uses the same rows and columns as the layout, so each snap moves one page.
        snapHelper.setLineNums(row).setColumnNums(columns)
        snapHelper.attachToRecyclerView(containerView.childSpaceRV)
        var seeAll = false

        // Exactly 30 partitions also sets seeAll, so the 30th tile is replaced even when nothing
        // is hidden.
        val partitions = if (data.partitions.size >= maxItems) {
            seeAll = true
            data.partitions.subList(0, maxItems)
        } else data.partitions

        // The name data now refers to the padded cell list, not the bound ChildSpace.
        val data = layoutPartitions(partitions, row, columns)

        if (seeAll) {
            // With 30 partitions on two rows, cell 29 maps to partition 29, the bottom-right of
            // the fifth page.
            val last = data[maxItems - 1]
            last.seeAll = true
        }
        adapter.d()
        adapter.b(data)

        // More than six cells means more than one 2x3 page. A one-row layout pads to only three
        // cells, so it never shows the indicator.
        containerView.childSpacePI.visibility(data.size > 6)
        if (data.size > 6) {
            containerView.childSpacePI.setRecyclerView(containerView.childSpaceRV)
            containerView.childSpacePI.setPageColumn(columns)
            containerView.childSpacePI.setFillColor(
                DataStore.getCoterie(identifier)?.space?.theme_color?.color() ?: R.color.colorAccent.color()
            )
        }
    }

    /**
     * 子空间挨列排序
     *
     * @param data 原始数据
     * @param row 几行
     * @param column 几列
     * @return 重新排版之后的数据
     */
    private fun layoutPartitions(
        data: List<Partition>,
        row: Int,
        column: Int
    ): MutableList<ChildSpaceItem> {
        // A zero segment would make the division and modulo below fail.
        if (row == 0 || column == 0) {
            throw IllegalArgumentException("row or column must be not null")
        }
        val result = mutableListOf<ChildSpaceItem>()
        val count = data.size
        val segment = row * column

        // Pads to whole pages: 7 items with segment 6 give 12 cells, 12 give 12, and 2 items in
        // one row of 3 give 3.
        val total = when {
            count < segment -> segment
            count % segment == 0 -> count
            else -> (count / segment + 1) * segment
        }

        for (index in 0 until total) {
            // With a single row, cell order already equals display order, so items are copied and
            // the tail is padded.
            if (row == 1) {
                if (index < 0 || count - 1 < index) {
                    result.add(ChildSpaceItem(null))
                } else {
                    result.add(ChildSpaceItem(data[index]))
                }
                continue
            }

            // Within a page, even j takes top-row items and odd j bottom-row items, since bind
            // passes only 1 or 2 rows. With column 3, j 0..5 gives positions 0,3,1,4,2,5, so the
            // top row shows 0,1,2 and the bottom 3,4,5.
            val i = index / segment
            val j = index % segment
            val position = if (j % row == 0) {
                j / 2
            } else {
                j / 2 + column
            } + i * segment

            // Positions past the data become filler cells, for example cell 7 of 7 items maps to
            // 9.
            if (position < 0 || count - 1 < position) {
                result.add(ChildSpaceItem(null, isEmpty = true))
            } else {
                result.add(ChildSpaceItem(data[position]))
            }
        }
        return result
    }
}
