/*
 * Shows two ranking pages, weekly and total, as tabs over a view pager, each page an
 * ExpRankFragment. The coterie identifier comes in through the arguments bundle that newInstance
 * fills, and every page gets it along with its tab title. Tab colors come from the coterie held in
 * CoterieStore, and its theme color, when set, marks the selected tab. The adapter is set before
 * the tab layout is bound to the pager.
 */
package com.renrorel.coterie.ui.home.coterie.grades

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPx as dpOf
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.ui.base.AppBaseFragment
import kotlinx.android.synthetic.main.widget_view_tab_and_viewpager.*

class ExpRankWrapFragment : AppBaseFragment() {

    companion object {
        /**
         * Keeping the identifier in the arguments bundle lets it survive when the system
         * re-creates the fragment.
         */
        fun newInstance(identifier: String) =
                ExpRankWrapFragment().apply {
                    arguments = Bundle().apply {
                        putString("identifier", identifier)
                    }
                }
    }

    // Falls back to an empty string when there are no arguments or no identifier key.
    private val identifier by lazy { arguments?.getString("identifier") ?: "" }

    // Index 0 is the weekly rank and index 1 the total rank. getPageTitle and getItem both index
    // this list, so its size must stay equal to getCount's 2.
    val tabTitles =
            listOf(stringOf(R.string.punch_week_rank), stringOf(R.string.punch_total_rank))

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.widget_view_tab_and_viewpager, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(colorOf(R.color.colorWindowBg))
        tab_background.setBackgroundColor(colorOf(R.color.colorWindowBg))

        // The height change is posted to the view's message queue, so it runs after the current
        // work on the main thread.
        tabLayoutWrap.post {
            tabLayoutWrap.layoutParams.height = dpOf(35f)
        }

        // FragmentPagerAdapter keeps the page fragments in childFragmentManager, so getItem runs
        // only for a page that has no fragment yet.
        viewPager.adapter = object : FragmentPagerAdapter(childFragmentManager) {

            override fun getPageTitle(position: Int) = tabTitles[position]

            override fun getCount() = 2

            // Both pages get the same identifier. Only the "name" argument, which is the tab
            // title, tells the weekly page from the total page.
            override fun getItem(position: Int): Fragment {
                val fragment = ExpRankFragment().apply {
                    arguments = Bundle().apply {
                        putString("identifier", identifier)
                        putString("name", tabTitles[position])
                    }
                }
                return fragment
            }
        }

        // The colors are set only when the store holds this coterie. The selected text falls back
        // to the level-2 title color when space or theme_color is null.
        CoterieStore.getCoterie(identifier)?.let { coterie ->
            tabLayout.setTextSelectColor(
                    coterie.space?.theme_color?.color() ?: colorOf(R.color.colorTitleTextLevel2)
            )
            tabLayout.setIndicatorColor(colorOf(R.color.colorWindowBg))
            tabLayout.setTextUnselectColor(
                    colorOf(R.color.colorAssistText)
            )
            slide.setBackgroundColor(colorOf(R.color.colorWindowGreyBg))
        }
        // This binding comes last so the tab layout reads titles and count from the adapter that
        // is already set.
        tabLayout.setViewPager(viewPager)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
