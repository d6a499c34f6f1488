/*
 * Shows a full-width bottom dialog that lists VIP price plans, lets the user pick one, and starts
 * a purchase through a nested PayDialog. Prices arrive through the activity-scoped VipViewModel.
 * onActivityCreated attaches the observers and then requests prices with coterieId and userId.
 * Each price list that arrives has its first plan marked as selected before it goes to the
 * adapter. The selection lives in the selected flags of the VipPrice objects: the click listener
 * moves the flag, and the view holder reads it when drawing each row. When the view model reports
 * a successful purchase, the pay dialog and this dialog are both dismissed.
 */
package com.renrorel.coterie.widget.dialog

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPxFloat as dpFloat
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.roundedDrawable as roundedBackground
import com.renrorel.coterie.extension.roundedDrawable as roundedStrokeDrawable
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.VipPrice
import com.renrorel.coterie.model.VipPrices
import com.renrorel.coterie.ui.browser.BrowserActivity
import com.renrorel.coterie.ui.home.coterie.setting.viewmodel.VipViewModel
import com.renrorel.coterie.utils.AppEnvironment
import com.werb.library.MoreAdapter
import com.werb.library.c_2
import com.werb.library.link.RegisterItem
import kotlinx.android.synthetic.main.dialog_vip_pay.*
import kotlinx.android.synthetic.main.item_vip_price.*

class VipPayDialog : BaseFragmentDialog() {
    companion object {
        fun newInstance(): VipPayDialog {
            return VipPayDialog()
        }

        /**
         * Binds one price row. The month count and RMB price are formatted from string resources,
         * and the border style follows data.selected, so a change of selection only shows once the
         * rows are bound again.
         */
        class PriceViewHolder(containerView: View) :
            c_2<VipPrice>(containerView) {
            private val ctx: Context

            init {
                ctx = itemView.context
            }

            override fun a(data: VipPrice, payloads: List<Any>) {
                tvVipMonth.text =
                    String.format(stringOf(R.string.vip_item_month), data.month_num)
                tvUVWPrice.text =
                    data.uvw_price
                tvRMBPrice.text =
                    String.format(stringOf(R.string.vip_item_RMB), data.rmb_price)
                // Selected rows pair the accent colour with a transparent colour, and other rows
                // pair the line colour with the level-one card background. Both use the same 6dp
                // and 1dp sizes.
                itemView.background = if (data.selected) {
                    roundedStrokeDrawable(
                        ctx,
                        dpFloat(6f),
                        dpToPx(1f),
                        colorOf(R.color.colorAccent),
                        colorOf(android.R.color.transparent)
                    )
                } else {
                    roundedStrokeDrawable(
                        ctx, dpFloat(6f), dpToPx(1f),
                        colorOf(R.color.colorLineBg), colorOf(R.color.colorCardBgLevel1)
                    )
                }

                b(itemView)
            }
        }
    }

    // Full width and bottom gravity are set at construction, so they are in place before the
    // dialog window is shown.
    init {
        setDialogWidth(WindowManager.LayoutParams.MATCH_PARENT)
        setDialogGravity(Gravity.BOTTOM)
    }

    private lateinit var vipViewModel: VipViewModel
    // Assigned only when Open VIP is tapped while a plan is selected, so the buy-result observer
    // checks isInitialized before using it.
    private lateinit var payDialog: PayDialog
    private val adapter: MoreAdapter = MoreAdapter()

    // These values and refundable are read in onViewCreated, onActivityCreated and when paying, so
    // callers set them on the instance before it is shown; otherwise the defaults are used.
    var coterieId: String = ""
    var userId: String = ""
    var refundable: Boolean = true

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_vip_pay, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        vipRoot.background = roundedBackground(
            requireContext(),
            floatArrayOf(dpFloat(10f), dpFloat(10f), dpFloat(10f), dpFloat(10f),
                0f, 0f, 0f, 0f),
            colorOf(R.color.colorWindowBg)
        )
        viewClose.setOnClickListener {
            dismissAllowingStateLoss()
        }
        adapter.a(
            RegisterItem(
                R.layout.item_vip_price,
                PriceViewHolder::class.java,
                priceSelectListener
            )
        )
        adapter.a(vipRecycle)
        vipRecycle.addItemDecoration(object :
            RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                // Every row gets 20dp side margins. The first row has no top gap, the last row has
                // no bottom gap, and every other vertical edge gets 8dp, so neighbouring rows sit
                // 16dp apart. A single row matches the position 0 branch, so it keeps an 8dp
                // bottom gap.
                outRect.left = dpToPx(20f)
                outRect.right = dpToPx(20f)
                val childAdapterPosition = parent.getChildAdapterPosition(view)
                if (childAdapterPosition == 0) {
                    outRect.top = 0
                    outRect.bottom = dpToPx(8f)
                } else if (childAdapterPosition == adapter.itemCount - 1) {
                    outRect.top = dpToPx(8f)
                    outRect.bottom = 0
                } else {
                    outRect.top = dpToPx(8f)
                    outRect.bottom = dpToPx(8f)
                }
            }
        })
        // The tip is chosen once, when the view is created, so changing refundable afterwards does
        // not update it.
        tvVipTips.text =
            if (refundable) stringOf(R.string.vip_refund_good_tip) else stringOf(R.string.vip_virtual_good_tip)
        tvVipProtocol.setOnClickListener {
            BrowserActivity.start(requireActivity(), AppEnvironment.AgreementUrls.vipProtocolUrl())
        }
        tvOpenVip.setOnClickListener {
            // Looks for the first price flagged as selected; if no price is flagged, the tap does
            // nothing.
            val selectedItem = adapter.a().find { any -> (any as? VipPrice)?.selected == true }
            (selectedItem as? VipPrice)?.let { vipPrice ->
                val dialog = PayDialog.newInstance().also {
                    // The title gets the plan's month count; for example, a 3-month plan formats 3
                    // into pay_vip_title.
                    it.setTitle(String.format(stringOf(R.string.pay_vip_title), vipPrice.month_num))
                    it.payInfo.price = vipPrice.uvw_price.toInt()
                    // Only the second callback value is sent with the purchase
                    it.setOnPayListener { _, amount ->
                        vipViewModel.buyVip(
                            coterieId,
                            userId,
                            vipPrice.price_id,
                            amount.toString()
                        )
                    }
                }
                // Kept so that the buy-result observer can close this dialog after a successful
                // purchase.
                payDialog = dialog
                dialog.show(childFragmentManager, PayDialog::class.java.simpleName)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model is scoped to the activity, so the same VipViewModel instance and its
        // LiveData values are shared with other users of that activity and outlive this dialog.
        vipViewModel =
            ViewModelProviders.of(requireActivity()).get(VipViewModel::class.java)

        vipViewModel.pricesResult.observe(
            viewLifecycleOwner,
            Observer<VipPrices> {
                // A null price list leaves the current rows untouched. A non-null list replaces
                // them, and its first plan is preselected so that Open VIP has a choice by
                // default. An empty list shows no rows.
                if (it?.prices != null) {
                    adapter.c()
                    it.prices?.let {
                        if (it.isNotEmpty()) {
                            it[0].selected = true
                        }
                        adapter.b(it)
                    }
                }
            })

        vipViewModel.buyResult.observe(viewLifecycleOwner, Observer<Boolean> {
            // Only a true result closes anything; a false or null result leaves both dialogs open.
            if (it == true) {
                if (::payDialog.isInitialized) {
                    payDialog.dismissAllowingStateLoss()
                }
                this@VipPayDialog.dismissAllowingStateLoss()
            }
        })

        // Prices are requested only after both observers are attached, using the ids set on the
        // instance.
        vipViewModel.fetchVipPrices(coterieId, userId)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Moves the selection from the currently selected price to the clicked one
    private val priceSelectListener = object : com.werb.library.action.MoreClickListener() {
        // Example: with plan 0 selected, tapping plan 2 clears plan 0, sets plan 2 and refreshes
        // every row. Tapping the plan that is already selected changes nothing, and so does any
        // tap when no plan is flagged and index is -1.
        override fun onItemClick(view: View, i: Int) {
            super.onItemClick(view, i)
            val index = adapter.a()
                .indexOfFirst { any -> any is VipPrice && any.selected }

            if (index != i && index>= 0 && index <= adapter.itemCount - 1) {
                (adapter.a()[index] as? VipPrice)?.apply {
                    selected = false
                }

                (adapter.a()[i] as? VipPrice)?.apply {
                    selected = true
                }
                adapter.notifyDataSetChanged()
            }
        }
    }
}
