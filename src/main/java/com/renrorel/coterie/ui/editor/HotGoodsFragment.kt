/*
 * Shows a list of goods handed in at creation as a vertical RecyclerView and posts a
 * GoodsClickEvent on the default EventBus when an item is tapped. newInstance wraps the list in a
 * Serializable holder stored under the "list" argument key. onViewCreated wires the adapter to the
 * RecyclerView, hides the root view, then reads that key back. Only a non-empty list reaches
 * showGoods, which makes the view visible, so missing arguments or an empty list leave the
 * fragment hidden.
 */
package com.renrorel.coterie.ui.editor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.widget.card.GoodsShowViewHolder
import com.renrorel.coterie.ui.mall.model.GoodsInfo
import org.greenrobot.eventbus.EventBus
import java.io.Serializable

class HotGoodsFragment : AppBaseFragment() {
    companion object {

        fun newInstance(list: List<GoodsInfo>): HotGoodsFragment {
            return HotGoodsFragment().also {
                it.arguments = Bundle().apply {
                    // The key "list" must match the one read in onViewCreated; when the Bundle is
                    // actually serialized, every GoodsInfo in the list must be serializable too.
                    putSerializable("list", GoodsInfoList(list))
                }
            }
        }

        /**
         * Holder that lets a plain List travel through the Bundle as one Serializable value, cast
         * back with as? on the reading side.
         */
        private class GoodsInfoList(
                val list: List<GoodsInfo>
        ) : Serializable

        /**
         * Posted for each tap on an item whose view tag is a GoodsInfo; subscribers get that item.
         */
        class GoodsClickEvent(
                val goodsInfo: GoodsInfo

        )
    }

    private val adapter = com.werb.library.MoreAdapter()

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_hot_goods, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).also { recyclerView ->
            recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

            adapter.run {
                a(GoodsShowViewHolder::class.java, object : com.werb.library.action.MoreClickListener() {

                    override fun onItemClick(view: View, position: Int) {
                        (view.tag as? GoodsInfo)?.let {
                            EventBus.getDefault().post(GoodsClickEvent(it))
                        }
                    }
                })

                a(recyclerView)
            }
        }

        // Hidden first so the fragment shows nothing unless showGoods runs below.
        view.setVisible(false)

        (arguments?.getSerializable("list") as? GoodsInfoList)?.let {
            if (it.list.isNotEmpty())
                showGoods(it.list)
        }
    }

    private fun showGoods(list: List<GoodsInfo>) {
        view?.setVisible(true)
        adapter.b(list)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
