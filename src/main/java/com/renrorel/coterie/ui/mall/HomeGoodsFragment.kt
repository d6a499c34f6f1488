/*
 * Shows a coterie's goods in a pull-to-refresh RecyclerView, together with an empty placeholder
 * and a manage button. The current coterie comes from the activity-scoped CoterieViewModel.
 * loadGoodGoods then reads that coterie's stored state from CoterieStore, asks PermissionViewModel
 * whether mall_manage is authorized, and asks GoodGoodsListViewModel for the list. Three LiveData
 * of that view model carry the results back: the list, a load-finished signal and the
 * authorization flag. Together they set the refresh spinner, the manage button's visibility and
 * which empty placeholder appears. An EventBus ToggleState event updates open_good_things and
 * reloads.
 */
package com.renrorel.coterie.ui.mall

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.CoterieViewModel
import com.renrorel.coterie.CourseNavigator
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.common.event.Register
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.roundedDrawable as gradientDrawableOf
import com.renrorel.coterie.extension.removeDatas
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Empty
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.home.ToggleState
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.PermissionViewModel
import com.renrorel.coterie.ui.mall.model.GoodsInfo
import com.renrorel.coterie.ui.mall.viewModel.GoodGoodsListViewModel
import com.renrorel.coterie.utils.show
import com.renrorel.coterie.widget.DrawableItemDecoration
import com.renrorel.coterie.widget.card.EmptyViewHolder
import com.renrorel.coterie.widget.card.GoodsShowViewHolder
import com.renrorel.coterie.widget.diff.GoodsDiffCallback
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeGoodsFragment : AppBaseFragment() {

    override fun getRegister(): Register {
        return Register.CD
    }

    /**
     * This view model is scoped to the fragment, while the two below are scoped to the activity
     * and so are shared with its other fragments.
     */
    private val permissionVM: PermissionViewModel by lazy {
        ViewModelProviders.of(this, PermissionViewModel.PermissionViewModelFactory()).get(PermissionViewModel::class.java)
    }

    private val newHomeViewModel: CoterieViewModel by lazy {
        ViewModelProvider(requireActivity()).get(CoterieViewModel::class.java)
    }

    private val goodGoodsListViewModel: GoodGoodsListViewModel by lazy {
        ViewModelProvider(requireActivity()).get(GoodGoodsListViewModel::class.java)
    }

    /**
     * Stays null until coterieLiveData first emits, and every click handler and loadGoodGoods does
     * nothing while it is null.
     */
    private var coterie: Coterie? = null

    private val goodsAdapter = com.werb.library.MoreAdapter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home_goods, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(ViewIds.recyclerView).addItemDecoration(DrawableItemDecoration(requireActivity(), R.drawable.line_home_goods_split))

        goodsAdapter.apply {
            e()
            a(GoodsShowViewHolder::class.java, goodsClickListener)
            a(EmptyViewHolder::class.java, manageClickListener)
            a(requireView().findViewById<RecyclerView>(ViewIds.recyclerView))
        }

        // Pulling to refresh reruns the whole load, including the permission request.
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.refresh).setOnRefreshListener {
            loadGoodGoods()
        }

        observeViewModels()

        requireView().findViewById<AppCompatTextView>(ViewIds.tvManage).setOnClickListener {
            coterie?.run {
                // The coterie is read again from CoterieStore so that blocked reflects the stored
                // space. If the store has no entry or no space, the tap does nothing.
                CoterieStore.getCoterie(identifier)?.space?.apply {
                    if (blocked) {
                        requireActivity().show(R.string.try_after_unblocked.getStringRes())
                    } else {
                        // Only the identifier is passed here, while manageClickListener also
                        // passes true.
                        val bundle = ManageArgs(this@run.identifier).toBundle()
                        it.findNavController()
                            .navigate(R.id.actionToManage, bundle)
                    }
                }
            }
        }
    }

    /**
     * Property initializers run when the fragment is constructed, so both listeners exist before
     * onViewCreated hands them to the adapter.
     */
    private val goodsClickListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            val data = view.tag as GoodsInfo?
            coterie?.run {
                // Navigation happens only when the tapped view's tag holds a GoodsInfo with a
                // goodsId and the coterie has an identifier.
                if (data?.goodsId != null) {
                    identifier?.let {
                        CourseNavigator.navigateToGoodsDetail(requireActivity() as AppBaseActivity, data.goodsId!!, it)
                    }
                }
            }
        }
    }

    private val manageClickListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            coterie?.run {
                // Tapping the empty placeholder's action opens the manage page with the extra true
                // argument.
                val bundle = ManageArgs(identifier, true).toBundle()
                view.findNavController()
                    .navigate(R.id.actionToManage, bundle)
            }
        }
    }

    private fun observeViewModels() {
        // Switching to another coterie clears the list and hides the manage entry
        newHomeViewModel.coterieLiveData.observe(viewLifecycleOwner, Observer {
            it?.apply {
                coterie?.run {
                    // The first emission stores the coterie and loads its goods; later emissions
                    // clear the list and hide the manage entry only when the identifier changes.
                    if (identifier != it.identifier) {
                        coterie = it
                        goodsAdapter.c()
                        requireView().findViewById<AppCompatTextView>(ViewIds.tvManage).setVisible(false)
                    }
                } ?: run {
                    coterie = it
                    // the page is made when its tab is first tapped, after the space's state was posted
                    loadGoodGoods()
                }
            }
        })

        goodGoodsListViewModel.goodsListLiveData.observe(viewLifecycleOwner, Observer {
            // Any list emission, empty or not, stops the spinner.
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.refresh).isRefreshing = false
            // Existing Empty placeholders are removed before the new list is handed over, so an
            // old placeholder does not stay next to new goods.
            goodsAdapter.removeDatas(goodsAdapter.a().filterIsInstance<Empty>().toMutableList())
            goodsAdapter.a(0, it, GoodsDiffCallback::class.java)
            // The list and the authorization answer can arrive in either order. For example, if an
            // empty list comes while updateDoneLiveData is still null, the image-only placeholder
            // is shown, and the updateDoneLiveData observer swaps it once the flag arrives.
            if (it.isEmpty()) {
                showEmptyState(goodGoodsListViewModel.updateDoneLiveData.value == true)
            }
        })
        goodGoodsListViewModel.loadSuccessLiveData.observe(viewLifecycleOwner, Observer {
            it?.apply {
                requireView().findViewById<SwipeRefreshLayout>(ViewIds.refresh).isRefreshing = false
                // Resetting the value to null keeps LiveData from delivering the same finished
                // signal again when an observer attaches after the view is recreated.
                goodGoodsListViewModel.loadSuccessLiveData.value = null
            }
        })
        goodGoodsListViewModel.updateDoneLiveData.observe(viewLifecycleOwner, Observer {
            // The manage button is shown only when mall_manage is authorized.
            requireView().findViewById<AppCompatTextView>(ViewIds.tvManage).setVisible(it)
            goodGoodsListViewModel.goodsListLiveData.value?.apply {
                if (isEmpty()) {
                    // This handles the authorization answer arriving after an empty list: the old
                    // placeholder is replaced by the variant that matches the new flag.
                    goodsAdapter.removeDatas(goodsAdapter.a().filterIsInstance<Empty>().toMutableList())
                    showEmptyState(it)
                }
            }
        })
    }

    private fun loadGoodGoods() {
        // The manage button stays hidden from the start of each load until the authorization
        // callback sets updateDoneLiveData.
        requireView().findViewById<AppCompatTextView>(ViewIds.tvManage).setVisible(false)
        coterie?.run {
            // The local coterie shadows the property. Because run is inline, this return leaves
            // loadGoodGoods, so a missing store entry starts nothing.
            val coterie = CoterieStore.getCoterie(identifier) ?: return
            // When open_good_things is false, no request is made: the spinner stays off and the
            // current list is left as it is.
            if (coterie.open_good_things) {
                requireView().findViewById<SwipeRefreshLayout>(ViewIds.refresh).isRefreshing = true
                // The callback's result drives both the manage button and the choice of empty
                // placeholder.
                permissionVM.requestAuthorization(this.identifier, null, Permissions.mall_manage.name, true) {
                    goodGoodsListViewModel.updateDoneLiveData.value = it.is_authorized
                }
                goodGoodsListViewModel.loadGoodsList(identifier)
            }
        }
    }

    /**
     * Adds the authorized placeholder, with an add-goods action on a gradient built from the theme
     * color, or else an image-only placeholder with empty text. Either is added only when the
     * stored space has a theme_color.
     */
    fun showEmptyState(isAuthorization: Boolean) {
        if (isAuthorization) {
            val space = coterie?.run {
                // Because run is inline, this return leaves showEmptyState when the store has no
                // coterie or space.
                CoterieStore.getCoterie(identifier)?.space ?: return
            }
            space?.run {
                theme_color?.apply {
                    goodsAdapter.b(
                        Empty(
                            imageResId = R.drawable.icon_empty_good_goods,
                            emptyText = R.string.good_goods_empty_text.getStringRes(),
                            operationText = R.string.add_goods.getStringRes(),
                            operationBg = requireActivity().gradientDrawableOf(90f.dpToPx(), covert(), GradientDrawable.Orientation.LEFT_RIGHT)
                        )
                    )
                }

            }
        } else {
            val space = coterie?.run {
                CoterieStore.getCoterie(identifier)?.space ?: return
            }
            space?.let {
                it.theme_color?.apply {
                    goodsAdapter.b(
                        Empty(
                            imageResId = R.drawable.icon_empty_good_goods,
                            emptyText = ""
                        )
                    )
                }
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addBottomTab(event: ToggleState) {
        // open_good_things is written to the store first, because loadGoodGoods reads the flag
        // from CoterieStore.
        coterie?.run { CoterieStore.getCoterie(identifier)?.open_good_things = event.isOpen() }
        // When the event turns the flag off, this only hides the manage button and leaves the list
        // as it is.
        loadGoodGoods()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
