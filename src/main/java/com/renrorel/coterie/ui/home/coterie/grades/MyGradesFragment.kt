/*
 * Shows the current member's grade page for one coterie: an avatar header, a VIP card, the
 * experience and level summary, and a two-tab pager with award rules and an experience ranking.
 * The coterie identifier comes from the arguments, and the coterie detail is read from
 * CoterieStore. onCreateView wires the views and starts the level request. onViewCreated then
 * binds the VIP card, re-binding on each store emission, and observes the shared ViewModel's level
 * LiveData, whose value feeds bindLevelInfo and the grade-rule screen. A collapse flag keeps the
 * tab strip background in step with the app bar offset.
 */
package com.renrorel.coterie.ui.home.coterie.grades

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.appbar.AppBarLayout
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.api.response.MyLevelResponse
import com.renrorel.coterie.extension.applyLevelStyle
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.dpToPx as dpToPxInt
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.formatDate
import com.renrorel.coterie.extension.formatUpdateTime
import com.renrorel.coterie.extension.replaceIdentifier
import com.renrorel.coterie.extension.replaceStatusBarPaddingHeight
import com.renrorel.coterie.extension.roundedDrawable as roundedGradient
import com.renrorel.coterie.extension.roundedDrawable as roundedSolidFor
import com.renrorel.coterie.extension.visible as showIf
import com.renrorel.coterie.extension.setVisible as showOrHide
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.CommonItem1
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.home.coterie.setting.MemberDetailActivity
import com.renrorel.coterie.ui.me.GradeRuleActivity
import com.renrorel.coterie.ui.me.RewardRecordActivity
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.extension.levelIconUrl
import com.renrorel.coterie.utils.logTabStyle
import com.renrorel.coterie.widget.EndImageTextView
import com.renrorel.coterie.widget.GradeView
import com.renrorel.coterie.widget.glide.GlideLoader
import kotlinx.android.synthetic.main.fragment_my_grades.view.*

class MyGradesFragment : AppBaseFragment() {
    private lateinit var myGradesViewModel: MyLevelViewModel
    // Falls back to an empty string when the fragment was created without arguments; newInstance
    // is the path that sets the key.
    private val identifier: String by lazy {
        this.arguments?.getString(IntentKeys.identifierKey) ?: ""
    }
    // Resolved once on first access, so the avatar, role badge and level-title logic keep seeing
    // that snapshot, while bindVipInfo re-reads the store on each emission.
    private val coterieDetailResponse: CoterieDetailResponse? by lazy {
        CoterieStore.getCoterie(identifier)
    }
    // Stays null until the first level response is bound, and it is rebuilt from scratch on every
    // later response.
    private var commonItems: MutableList<CommonItem1>? = null
    private var myLevelResponse: MyLevelResponse? = null

    // Order must match the pager adapter's positions: index 0 is the award-rule page and index 1
    // is the ranking page.
    private val titles: List<String> by lazy {
        listOf(R.string.get_award_rule.stringOf, replaceIdentifier(R.string.exp_rank_z.stringOf, identifier))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_my_grades, container, false)

        requireActivity().replaceStatusBarPaddingHeight(view.appbar)

        view.toolbar.setNavigationIcon(requireContext().drawableOf(R.drawable.svg_back_light))
        view.toolbar.setNavigationOnClickListener { requireActivity().finish() }
        view.toolbar.inflateMenu(R.menu.toolbar_aware)
        // Any menu item opens the reward record, and returning true marks the click as handled.
        view.toolbar.setOnMenuItemClickListener {
            val history = activity
            if (history != null) {
                RewardRecordActivity.start(history, identifier)
            }
            true
        }

        // Does nothing until bindLevelInfo has run at least once, because both commonItems and
        // myLevelResponse must be non-null.
        view.appBarLayout.setOnClickListener {
            val history = activity
            if (history != null && commonItems != null && myLevelResponse != null) {
                GradeRuleActivity.start(history, identifier, myLevelResponse!!.update_level_time?.toDoubleOrNull(), commonItems!!)
            }
        }

        view.vipBg.setOnClickListener {
            MemberDetailActivity.start(requireActivity(), identifier)
        }

        // The two colors run left to right across a pill whose corner radius is 60dp.
        val des = intArrayOf(R.color.color_FCECD6.colorOf, R.color.color_D8A486.colorOf)
        view.openNow.background = requireActivity().roundedGradient(60f.dpToPx, des, GradientDrawable.Orientation.LEFT_RIGHT)

        val factory = MyLevelViewModel.MyLevelViewModelFactory()
        // Scoped to the activity, so other fragments that request the same class from this
        // activity share the instance and its level LiveData.
        myGradesViewModel = ViewModelProviders.of(requireActivity(), factory).get(MyLevelViewModel::class.java)

        // An empty URL is passed when the coterie or avatar is missing; only the foreground avatar
        // declares a placeholder.
        val url = coterieDetailResponse?.me?.avatar?.url ?: ""
        GlideLoader.of(view.avatar_bg)
                .load(url)
                .override(100, 100)
                .transform(com.werb.a.a_2(MyApp.instance, 8f))
                .into(view.avatar_bg)
        GlideLoader.of(view.avatar)
                .load(url)
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .transform(com.werb.a.b(2.5f, R.color.color_FFFFFF.colorOf))
                .into(view.avatar)

        // 管理员和协管员标
        coterieDetailResponse?.me?.role?.let { role ->
            when (role) {
                // When role is null the whole block is skipped, so adminIcon keeps whatever
                // visibility the layout gives it.
                UserRole.admin -> {
                    view.adminIcon.showOrHide(true)
                    view.adminIcon.background = context?.drawableOf(R.drawable.svg_admin)
                }
                UserRole.co_admin -> {
                    view.adminIcon.showOrHide(true)
                    view.adminIcon.background = context?.drawableOf(R.drawable.svg_co_admin)
                }
                else -> {
                    view.adminIcon.showOrHide(false)
                }
            }
        }

        // The tab colors depend on the coterie being in the store, but the pager is always
        // attached.
        setupTabs(view)
        // 获取我的等级信息
        RequestHelper.bind(myGradesViewModel.loadMyLevel(identifier, CoterieStore.getCoterie(identifier)?.me?.id ?: ""), this)

        // Rewrites the layout's own text through replaceIdentifier once per view creation, since
        // each call starts from the text currently in the view.
        view.expInfo.text = replaceIdentifier(view.expInfo.text.toString(), identifier)
        view.expInfo2.text = replaceIdentifier(view.expInfo2.text.toString(), identifier)

        return view
    }

    // Only vipStatus values 1 and 0 change the button, and a subtitle is written only when isVip
    // is true. For example, status 1 with isVip true shows the renew text and the formatted
    // vipExpired deadline. Any other status leaves the button text as it was.
    private fun bindVipInfo(response: CoterieDetailResponse?) {
        response?.vip?.let { vip ->
            requireView().findViewById<EndImageTextView>(R.id.title).setContent(true, SpannableStringBuilder(vip.vipName), 14f.dpToPxInt, identifier, textColor = R.color.color_714429.colorOf)
            if (vip.vipStatus == 1 && vip.isVip) {
                (requireView().findViewById<View>(R.id.openNow) as AppCompatTextView).text = R.string.renew.stringOf
                requireView().findViewById<TextView>(R.id.subTitle).text = String.format(R.string.time_deadline.stringOf, vip.vipExpired.formatDate())
            } else if (vip.vipStatus == 1 && !vip.isVip) {
                (requireView().findViewById<View>(R.id.openNow) as AppCompatTextView).text = R.string.open_now.stringOf
            } else if (vip.vipStatus == 0 && vip.isVip) {
                (requireView().findViewById<View>(R.id.openNow) as AppCompatTextView).text = R.string.vip_stop_renew.stringOf
                // This branch alone restyles the button to a flat solid background with
                // assist-colored text, in place of the gradient set in onCreateView.
                requireView().findViewById<AppCompatTextView>(R.id.openNow).setTextColor(R.color.colorAssistText.colorOf)
                requireView().findViewById<AppCompatTextView>(R.id.openNow).background = requireActivity().roundedSolidFor(60f.dpToPx, R.color.colorCardBgLevelButton.colorOf)
                requireView().findViewById<TextView>(R.id.subTitle).text = String.format(R.string.time_deadline.stringOf, vip.vipExpired.formatDate())
            } else if (vip.vipStatus == 0 && !vip.isVip) {
                (requireView().findViewById<View>(R.id.openNow) as AppCompatTextView).text = R.string.vip_stop_dredge.stringOf
            }
        }
        // The inner VIP group shows when status is 1 or isVip is true. With status 0 and isVip
        // false, or a null response, the group hides and bodyMargin shows in its place.
        val showVipInner = response != null && (response.vip?.vipStatus == 1 || response.vip?.isVip == true)
        requireView().findViewById<Group>(R.id.vipGroup).showIf = showVipInner
        requireView().findViewById<View>(R.id.bodyMargin).showIf = !showVipInner
    }

    private fun setupTabs(view: View) {
        CoterieStore.getCoterie(identifier)?.let { response ->
            view.tabLayout.textSelectColor = R.color.colorTitleTextLevel2.colorOf
            // Uses the space's theme color for the indicator when one is present, otherwise the
            // accent color.
            view.tabLayout.indicatorColor = response.space?.theme_color?.let {
                it.color()
            } ?: R.color.colorAccent.colorOf
            view.tabLayout.textUnselectColor = R.color.colorTitleTextLevel2.colorOf
            view.slide.setBackgroundColor(R.color.colorWindowBg.colorOf)
        }
        view.tab_background.setBackgroundColor(R.color.colorWindowBg.colorOf)
        // Uses childFragmentManager so the page fragments belong to this fragment rather than to
        // the activity.
        view.viewPager.adapter = MyGradesPagerAdapter(childFragmentManager, this@MyGradesFragment)
        view.tabLayout.setViewPager(view.viewPager)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered here because requireView() only works once onCreateView has returned a view.
        requireView().findViewById<AppBarLayout>(R.id.appBarLayout).addOnOffsetChangedListener(offsetChangedListener)

        // Binds right away from the lazily cached detail, then rebinds from the store on each
        // emission of observeCoterie.
        bindVipInfo(coterieDetailResponse)
        val disposable = RequestHelper.ioMain(CoterieStore.observeCoterie(identifier)).subscribe {
            // Each emission rebinds from the current value read from the store.
            bindVipInfo(CoterieStore.getCoterie(identifier))
        }

        // Passes the subscription to RequestHelper.bind together with this fragment.
        RequestHelper.bind(disposable, this)

        observeMyLevel()
    }

    private fun observeMyLevel() {
        // Tied to viewLifecycleOwner, so the observer is dropped with the view. A recreated view
        // gets the latest held value again, because LiveData delivers it to each newly active
        // observer.
        myGradesViewModel.getLevelLiveData().observe(viewLifecycleOwner, Observer<MyLevelResponse> { t ->
            myLevelResponse = t
            bindLevelInfo(t)
        })
    }

    private fun bindLevelInfo(response: MyLevelResponse) {
        response.update_time?.let {
            if (it.toDouble() != 0.0) {
                (requireView().findViewById<View>(R.id.ruleUpdateTime) as TextView).text =
                        String.format(R.string.rule_update_time.stringOf, it.toDouble().formatUpdateTime)
            }
        }
        (requireView().findViewById<View>(R.id.exp) as TextView).text = response.experiences.toString()
        (requireView().findViewById<View>(R.id.exp2) as TextView).text = response.experiences.toString()
        (requireView().findViewById<View>(R.id.gradeView) as GradeView).showLevel(response)


        // True for admins and co-admins, which keeps them out of the custom-title branch below.
        var role = coterieDetailResponse?.me?.role == UserRole.admin || coterieDetailResponse?.me?.role == UserRole.co_admin

        // The custom title shows only when the space enables custom_title, the response carries a
        // title and the member is not an admin. In that case groupExp1 is shown, otherwise
        // groupExp2. The hidden group is INVISIBLE rather than GONE, so it still holds its layout
        // space.
        if (coterieDetailResponse != null && coterieDetailResponse?.space != null && coterieDetailResponse!!.space!!.custom_title && response.title != null && !role) {
            // 自定义头衔
            (requireView().findViewById<View>(R.id.levelTitle) as AppCompatTextView).applyLevelStyle(response.level)
            requireView().findViewById<AppCompatTextView>(R.id.levelTitle).text = response.title
            requireView().findViewById<AppCompatTextView>(R.id.levelTitle).visibility = View.VISIBLE
            requireView().findViewById<AppCompatImageView>(R.id.levelTitleIcon).visibility = View.VISIBLE
            // The icon URL is derived from the response level through levelIconUrl.
            GlideLoader.of(requireView().findViewById<AppCompatImageView>(R.id.levelTitleIcon))
                    .load(response.level.levelIconUrl)
                    .into(requireView().findViewById<AppCompatImageView>(R.id.levelTitleIcon))
            (requireView().findViewById<View>(R.id.groupExp2) as Group).visibility = View.INVISIBLE
            (requireView().findViewById<View>(R.id.groupExp1) as Group).visibility = View.VISIBLE
        } else {
            (requireView().findViewById<View>(R.id.groupExp2) as Group).visibility = View.VISIBLE
            (requireView().findViewById<View>(R.id.groupExp1) as Group).visibility = View.INVISIBLE
            requireView().findViewById<AppCompatImageView>(R.id.levelTitleIcon).visibility = View.GONE
            requireView().findViewById<AppCompatTextView>(R.id.levelTitle).visibility = View.GONE
        }

        // Each level rule becomes one CommonItem1 built from suffer, level and title. This list is
        // what the app bar click passes to GradeRuleActivity.
        commonItems = mutableListOf()
        response.level_rules.forEach {
            commonItems!!.add(CommonItem1(2, "", it.suffer.toString(), it.level.toString(), it.title))
        }

    }

    // Acts only when the collapsed state changes. For example, with totalScrollRange 300, an
    // offset of -300 while collapsed is false sets it to true and switches to the drawable
    // background. A repeated -300 then does nothing, and a later -120 flips the strip back to the
    // flat window color.
    private val offsetChangedListener = AppBarLayout.OnOffsetChangedListener { applayout, i ->
        if (createLifecycleObserver() != (Math.abs(i) == applayout.totalScrollRange)) {
            setCollapsed(Math.abs(i) == applayout.totalScrollRange)
            if (Math.abs(i) == applayout.totalScrollRange) {
                requireView().findViewById<LinearLayout>(R.id.tab_background).setBackgroundResource(R.drawable.my_grades_list_bg)
                logTabStyle("corner")
            } else {
                requireView().findViewById<LinearLayout>(R.id.tab_background).setBackgroundColor(R.color.colorWindowBg.colorOf)
                logTabStyle("rect")
            }
        }
    }

    // Starts false, which matches an app bar that begins expanded.
    private var collapsed = false

    // Returns the collapse flag that the offset listener compares against.
    fun createLifecycleObserver(): Boolean {
        return collapsed
    }

    // Written only by the offset listener, when the state changes.
    fun setCollapsed(j: Boolean) {
        collapsed = j
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Keeps a reference to the outer fragment so it can read identifier and titles, which are
    // private to it.
    private class MyGradesPagerAdapter(manager: FragmentManager,
                                       private val fragment: MyGradesFragment) : FragmentPagerAdapter(manager) {
        override fun getItem(position: Int): Fragment {
            when (position) {
                // Position 0 builds the award-rule page, and every other position builds the
                // ranking page.
                0 -> return fragment.identifier.let { AwardRuleFragment.newInstance(it) }
                else -> return ExpRankWrapFragment.newInstance(fragment.identifier)
            }
        }

        override fun getCount(): Int {
            // Fixed at two, matching the number of entries in titles.
            return 2
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return fragment.titles[position]
        }
    }

    companion object {
        /**
         * Stores the identifier under IntentKeys.identifierKey, which the lazy identifier property
         * reads back.
         */
        fun newInstance(identifier: String): MyGradesFragment {
            val fragment = MyGradesFragment()
            val args = Bundle()
            args.putString(IntentKeys.identifierKey, identifier)
            fragment.arguments = args
            return fragment
        }
    }
}
