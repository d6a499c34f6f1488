/*
 * Shows the home screen for a user with no coteries: a list made of a header for the current user,
 * a title row and recommended spaces. Pulling to refresh reloads page 1 of the user's coteries
 * through the activity-scoped CoterieViewModel and reloads the recommended spaces. The refresh
 * spinner follows that view model's success state. The create buttons and the welcome card first
 * check login, then read system settings to choose which creation screen to open. A login event
 * refreshes the header row in place.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.coterie.CoterieViewModel
import com.renrorel.coterie.EventBus2
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.SpaceListResponse
import com.renrorel.coterie.common.event.Register
import com.renrorel.coterie.extension.replaceStatusBarPaddingHeight
import com.renrorel.coterie.model.CoterieItem
import com.renrorel.coterie.network.viewmodel.RecommendViewModel
import com.renrorel.coterie.network.viewmodel.SystemViewModel
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.CoterieFeedViewModel
import com.renrorel.coterie.ui.home.creation.CreateInviteActivity
import com.renrorel.coterie.ui.home.creation.CreateSpaceInfoActivity
import com.renrorel.coterie.ui.login.LoginSuccessEvent
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.card.CoterieCardHolder
import com.renrorel.coterie.widget.card.SpaceRecommendTitleHolder
import com.renrorel.coterie.widget.card.WelcomeCardHolder
import com.renrorel.coterie.widget.diff.CoterieDiffCallback
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CoterieNoneFragment : AppBaseFragment() {

    /**
     * Scoped to the activity, so coterie loading and its success state are shared with the host
     * and its other fragments. The other view models here are scoped to this fragment.
     */
    private val newHomeViewModel: CoterieViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(CoterieViewModel::class.java)
    }

    private val recommendCoterieViewModel: RecommendViewModel by lazy {
        ViewModelProvider(this).get(RecommendViewModel::class.java)
    }
    private var spaceListResponse: SpaceListResponse? = null
    private val adapter: com.werb.library.MoreAdapter = com.werb.library.MoreAdapter()
    /**
     * Built once from the user known when the fragment is created. loginSuccess changes this same
     * instance in place, so the list keeps holding the same object.
     */
    private val headerItem = CoterieItem(LogUtils.currentUser())

    private val coterieViewModel: CoterieFeedViewModel by lazy {
        ViewModelProvider(this).get(CoterieFeedViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_none_coterie, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireActivity().replaceStatusBarPaddingHeight(requireView().findViewById<Toolbar>(R.id.toolbar))
        requireActivity().replaceStatusBarPaddingHeight(requireView().findViewById<AppCompatTextView>(R.id.createCoterie))
        requireActivity().replaceStatusBarPaddingHeight(requireView().findViewById<AppCompatImageView>(R.id.ivCreateCoterie))

        requireView().findViewById<Toolbar>(R.id.toolbar)
            .setNavigationIcon(R.drawable.svg_menu_dark)
        // The drawer is not opened directly here. A tap posts an "OPEN_DRAWER" event, and
        // whichever subscriber handles it opens the drawer.
        requireView().findViewById<Toolbar>(R.id.toolbar)
            .setNavigationOnClickListener(OpenDrawerClickListener)

        adapter.e()
        adapter.a(
            com.werb.library.link.RegisterItem(
                R.layout.layout_view_search_coterie,
                CoterieCardHolder::class.java
            )
        )

        adapter.a(
            SpaceRecommendTitleHolder::class.java,
            refreshClickListener
        )
        adapter.a(
            WelcomeCardHolder::class.java, createClickListener
        )

        adapter.a(requireView().findViewById<RecyclerView>(R.id.recyclerView))
        // One pull starts two independent loads: page 1 of the user's coteries and the recommended
        // spaces.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshHome).setOnRefreshListener {
            newHomeViewModel.loadCoteries(1)
            loadRecommendSpace()
        }
        // Every non-null value sets both the spinner and refreshEnabled. A null value is ignored
        // and leaves both unchanged.
        newHomeViewModel.successLiveData.observe(viewLifecycleOwner, Observer { r: Boolean? ->
            if (r != null) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.refreshHome).isRefreshing =
                    r
                refreshEnabled = r
            }
        })

        requireView().findViewById<AppCompatTextView>(R.id.createCoterie)
            .setOnClickListener {
                // When login is needed, the click ends here. The icon below and the welcome card
                // listener use the same guard.
                if (LogUtils.needLogin(context as AppCompatActivity)) return@setOnClickListener
                openCreateCoterie()
            }
        requireView().findViewById<AppCompatImageView>(R.id.ivCreateCoterie)
            .setOnClickListener {
                if (LogUtils.needLogin(context as AppCompatActivity)) return@setOnClickListener
                openCreateCoterie()
            }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(
            loadMoreListener
        )

        loadRecommendSpace()
    }

    private val systemViewModel: SystemViewModel by lazy {
        ViewModelProvider(this).get(SystemViewModel::class.java)
    }

    private val createClickListener =
        object : com.werb.library.action.MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                if (LogUtils.needLogin(context as AppCompatActivity)) return
                openCreateCoterie()
            }
        }

    private fun openCreateCoterie() {
        // The choice waits for the settings callback. When space_invitation_code is true the
        // invite screen opens, otherwise the space info screen. The activity is read when the
        // callback runs, and CreateSpaceInfoActivity.start is called only if it is non-null.
        systemViewModel.loadSettings {
            if (it.space_invitation_code) {
                CreateInviteActivity.start(activity)
            } else {
                activity?.let { mActivity -> CreateSpaceInfoActivity.start(mActivity) }
            }
        }
    }

    // Shows the given response directly; without one, loads the recommended spaces
    private fun loadRecommendSpace(r: SpaceListResponse? = null) {
        r?.let {
            adapter.c()
            adapter.b(headerItem)
            if (it.meta.more) {
                adapter.b("recommendSpace")
            } else {
                adapter.b("recommendSpace-without-refresh")
            }
            // map is used here only for its side effect of marking every space as recommended. Its
            // result is discarded.
            it.spaces.map { s ->
                s.is_recommend = true
            }
            adapter.b(it.spaces)
            return
        }
        // The results arrive in the callback. A response with an empty space list leaves the list
        // untouched.
        recommendCoterieViewModel.loadRecommend {
            if (it.spaces.isNotEmpty()) {
                spaceListResponse = it
                // The header and title are added only when no model of their type is present, so
                // repeated refreshes don't duplicate them. Because of this, the title string
                // picked from meta.more on the first load is kept even if later loads report a
                // different meta.more.
                if (adapter.a().filterIsInstance(CoterieItem::class.java)
                        .firstOrNull() == null
                ) {
                    adapter.b(headerItem)
                }
                if (adapter.a().filterIsInstance(String::class.java)
                        .firstOrNull() == null
                ) {
                    if (it.meta.more) {
                        adapter.b("recommendSpace")
                    } else {
                        adapter.b("recommendSpace-without-refresh")
                    }
                }
                it.spaces.map { s ->
                    s.is_recommend = true
                }
                // The 2 matches the two rows (header and title) placed ahead of the spaces.
                adapter.a(2, it.spaces, CoterieDiffCallback::class.java)
            }
        }
    }

    /**
     * Runs on the main thread because it touches the adapter. It returns early when no CoterieItem
     * is in the list yet, for example before the first recommended load succeeds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun loginSuccess(loginSuccessEvent: LoginSuccessEvent) {
        val modelList = adapter.a()
        val coterieModelList = modelList.filterIsInstance(CoterieItem::class.java)
        coterieModelList.firstOrNull() ?: return
        headerItem.update(LogUtils.currentUser())
        // Position 0 assumes the header is the first row, which holds because it is added before
        // the title and the spaces.
        adapter.notifyItemChanged(0)
    }

    private object OpenDrawerClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            // No data is needed for this event, so an empty Any() is passed as the payload.
            EventBus2.post("OPEN_DRAWER", Any())
        }
    }

    private val refreshClickListener =
        object : com.werb.library.action.MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                // Each tap adds 180 degrees to the icon's current rotation over 500 ms. Rapid taps
                // therefore keep turning it further. The tap then reloads the recommended spaces.
                view.findViewById<AppCompatImageView>(R.id.refreshIcon).animate().rotation(
                    view.findViewById<AppCompatImageView>(R.id.refreshIcon).rotation + 180
                ).setDuration(500).start()
                loadRecommendSpace()
            }
        }

    override fun getRegister(): Register {
        return Register.CD
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
