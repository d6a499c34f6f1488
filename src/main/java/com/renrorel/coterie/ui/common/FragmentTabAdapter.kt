/*
 * Pages a fixed list of fragments and labels each tab with the title at the same position.
 */
package com.renrorel.coterie.ui.common

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/** Pages of fragments with their tab titles (profile and my-topics tabs). */
class FragmentTabAdapter(
    private val fragments: MutableList<Fragment>,
    private val titles: MutableList<String>,
    fm: FragmentManager
) : FragmentPagerAdapter(fm, BEHAVIOR_SET_USER_VISIBLE_HINT) {

    override fun getItem(position: Int) = fragments[position]

    override fun getCount() = fragments.size

    /**
     * A position with no title, for example when titles is shorter than fragments, gets an empty
     * tab label.
     */
    override fun getPageTitle(position: Int): CharSequence = titles.getOrElse(position) { "" }
}
