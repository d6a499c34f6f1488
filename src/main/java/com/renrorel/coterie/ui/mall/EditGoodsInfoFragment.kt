package com.renrorel.coterie.ui.mall

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.mall.model.GoodsInfo
import com.renrorel.coterie.ui.mall.viewModel.EditGoodsInfoViewModel
import com.renrorel.coterie.ui.mall.viewModel.GoodGoodsListViewModel
import androidx.navigation.fragment.findNavController
import com.renrorel.coterie.widget.card.ImageEditViewHolder

/**
 * The form of one goods of a space's mall: its pictures (a tap makes one the main picture), title
 * and price. It edits the goods it is given (GoodsInfoArgs, from the editor: request 82) or adds a
 * new one to the space (ManageArgs, from the mall tab); the saved goods goes back as "goods_info".
 */
class EditGoodsInfoFragment : AppBaseFragment() {

    private val viewModel by lazy { ViewModelProvider(this).get(EditGoodsInfoViewModel::class.java) }
    private val adapter = com.werb.library.MoreAdapter()
    private val mainImage = StringBuilder()
    private lateinit var goods: GoodsInfo

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_edit_goods_info, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        goods = if (args.containsKey("goodsInfo")) GoodsInfoArgs.fromBundle(args).goodsInfo
        else GoodsInfo().apply { identifier = ManageArgs.fromBundle(args).identifier }
        adapter.a(ImageEditViewHolder::class.java, object : com.werb.library.action.MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                val url = adapter.a(position) as String
                goods.imageUrl = url
                mainImage.setLength(0)
                mainImage.append(url)
                adapter.notifyItemRangeChanged(0, adapter.itemCount, url)
            }
        }, mapOf("mainImage" to mainImage))
        adapter.a(view.findViewById<RecyclerView>(R.id.recyclerView))
        view.findViewById<View>(R.id.goodsSave).setOnClickListener { save() }

        viewModel.goodsInfoLiveData.observe(viewLifecycleOwner, Observer { show(it) })
        viewModel.editedGoodsLiveData.observe(viewLifecycleOwner, Observer { done(it) })
        viewModel.addedGoodsLiveData.observe(viewLifecycleOwner, Observer { done(it) })
        viewModel.loadingLiveData.observe(viewLifecycleOwner, Observer { view.findViewById<View>(R.id.goodsSave).isEnabled = true })
        show(goods)
        // goods kept by the server are shown as the server has them
        val id = goods.goodsInfoId
        val identifier = goods.identifier
        if (id != null && identifier != null) viewModel.loadGoodsInfo(id, identifier)
    }

    private fun show(info: GoodsInfo) {
        info.partitionId = info.partitionId ?: goods.partitionId
        goods = info
        requireView().findViewById<EditText>(R.id.goodsTitle).setText(info.title)
        requireView().findViewById<EditText>(R.id.goodsPrice).setText(info.price)
        mainImage.setLength(0)
        mainImage.append(info.image.orEmpty())
        adapter.c()
        adapter.b((info.images ?: listOfNotNull(info.imageUrl)).toList())
    }

    private fun save() {
        goods.title = requireView().findViewById<EditText>(R.id.goodsTitle).text.toString()
        goods.price = requireView().findViewById<EditText>(R.id.goodsPrice).text.toString()
        requireView().findViewById<View>(R.id.goodsSave).isEnabled = false
        viewModel.saveGoodsInfo(goods)
    }

    /** The editor gets the goods as its result; the mall tab shows a new goods first. */
    private fun done(info: GoodsInfo) {
        if (requireArguments().containsKey("goodsInfo")) {
            requireActivity().setResult(Activity.RESULT_OK, Intent().putExtra("goods_info", info))
            requireActivity().finish()
        } else {
            ViewModelProvider(requireActivity()).get(GoodGoodsListViewModel::class.java).addGoods(info)
            findNavController().popBackStack()
        }
    }
}
