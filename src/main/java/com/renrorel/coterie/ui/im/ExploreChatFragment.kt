/*
 * Shows an explorer of chats in two swipeable pages, each built from the same child fragment. The
 * first page is created with "can_use" and the second with an empty string. The canJoin and
 * myGroup labels act as tabs that jump to page 0 or 1, and the page listener swaps their size and
 * colour to mark the selected page. In preview mode there is only one page, myGroup is hidden, and
 * the toolbar is shifted below the status bar. A non-empty identifier argument is written to the
 * activity-shared chat setting model's chatName.
 */
package com.renrorel.coterie.ui.im

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as getColorById
import com.renrorel.coterie.extension.drawableOf as getDrawableById
import com.renrorel.coterie.extension.stringOf as getStringById
import com.renrorel.coterie.extension.replaceStatusBarMarginTop
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.im.setting.ExploreChildFragment
import com.renrorel.coterie.ui.im.setting.ChatSettingViewModel as IMSettingViewModel
import com.renrorel.coterie.utils.IntentKeys
import kotlinx.android.synthetic.main.fragment_explore_chat.*

class ExploreChatFragment : AppBaseFragment() {

    private val viewModel: IMSettingViewModel by lazy {
        ViewModelProvider(requireActivity(), IMSettingViewModel.Factory()).get(IMSettingViewModel::class.java)
    }

    // A missing bundle or missing key both give "", which leaves the model's chatName unchanged.
    private val identifier: String by lazy {
        arguments?.getString("identifier") ?: ""
    }

    // Defaults to false, so both pages and both labels are shown unless the argument is set.
    private val preView: Boolean by lazy {
        arguments?.getBoolean(IntentKeys.preViewKey) ?: false
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_explore_chat, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTitleBar()

        // An empty identifier keeps whatever chatName the shared model already holds.
        if (identifier.isNotEmpty()) {
            viewModel.chatName = this.identifier
        }

        canJoin.setOnClickListener {
            viewPager.setCurrentItem(0, true)
        }

        // In preview the adapter has only one page, so the label that would jump to page 1 is
        // hidden.
        myGroup.visibility = if (preView) {
            View.GONE
        } else {
            View.VISIBLE
        }

        myGroup.setOnClickListener {
            viewPager.setCurrentItem(1, true)
        }

        viewPager.run {
            adapter = object : FragmentPagerAdapter(childFragmentManager) {

                // The pager asks only for positions below getCount, so in preview only the
                // "can_use" child is ever created.
                override fun getItem(position: Int): Fragment =
                    if (position == 0) ExploreChildFragment.Factory.newInstance("can_use") else ExploreChildFragment.Factory.newInstance("")

                // The page count and the myGroup visibility above must both follow preView, or a
                // visible tab would point at a page that does not exist.
                override fun getCount(): Int = if (preView) 1 else 2

                override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                    super.destroyItem(container, position, obj)
                }
            }
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                // Selected label: 20f with the title colour. Other label: 18f with the assist
                // colour. For example, swiping to page 1 makes myGroup 20f and canJoin 18f. This
                // only runs when the page changes, so the look of the first page comes from the
                // layout.
                override fun onPageSelected(position: Int) {
                    if (position == 0) {
                        canJoin.textSize = 20f
                        canJoin.setTextColor(getColorById(R.color.colorTitleTextLevel1))
                        myGroup.textSize = 18f
                        myGroup.setTextColor(getColorById(R.color.colorAssistText))
                    } else {
                        canJoin.textSize = 18f
                        canJoin.setTextColor(getColorById(R.color.colorAssistText))
                        myGroup.textSize = 20f
                        myGroup.setTextColor(getColorById(R.color.colorTitleTextLevel1))
                    }

                }
            })
        }
    }

    private fun initTitleBar() {
        // The status bar margin is applied only in preview; otherwise the toolbar keeps its layout
        // position.
        if (preView) {
            requireActivity().replaceStatusBarMarginTop(toolbar)
        }
        midTitle.setTextColor(getColorById(R.color.colorTitleTextLevel1))
        midTitle.text = getStringById(R.string.space_message)
        toolbar.navigationIcon =
            requireActivity().getDrawableById(R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener {
            // Back closes the whole host activity instead of popping a page or a navigation entry.
            requireActivity().finish()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
