/*
 * Makes a FragmentPagerAdapter that builds one TopicsFragment of type FEED for each tab from a new
 * FeedPageParam, and remembers which page the pager last made primary. The pager calls
 * setPrimaryItem as pages settle, so currentFragment stays null until a page has been shown.
 */
package com.renrorel.coterie.ui.home.coterie.feed.adapter

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.model.po.FeedPageParam
import com.renrorel.coterie.model.vo.Tab
import com.renrorel.coterie.ui.home.coterie.feed.topic.TopicPageType
import com.renrorel.coterie.ui.home.coterie.feed.topic.TopicsFragment

/** The feed tabs of a space (all, digest): one TopicsFragment a tab, each with its own copy of param. */
class TopicPagerAdapter(
    fm: FragmentManager,
    private val tabs: List<Tab>,
    private val param: FeedPageParam
) : FragmentPagerAdapter(fm) {

    /** The page on screen, once the pager has shown one. */
    var currentFragment: Fragment? = null
        private set

    fun currentFragment(): Fragment? = currentFragment

    override fun getCount(): Int = tabs.size

    override fun getItem(position: Int): Fragment {
        // Only the tab's pos differs between pages; identifier, preview and sortKey come from
        // param unchanged.
        val page = FeedPageParam(param.identifier, param.preview, tabs[position].pos, param.sortKey).also {
            // The constructor does not take these fields, so they are copied afterwards. A field
            // left out here keeps its default in the page.
            it.labelPos = param.labelPos
            it.partitionId = param.partitionId
            it.hasViewPermission = param.hasViewPermission
        }
        return TopicsFragment.newInstance(TopicPageType.FEED, page)
    }

    /**
     * name is a string resource id, read through the app instance rather than a fragment context.
     */
    override fun getPageTitle(position: Int): CharSequence = MyApp.instance.getString(tabs[position].name)

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        super.setPrimaryItem(container, position, obj)
        // obj is the page the pager made primary; the safe cast leaves currentFragment null if it
        // is not a Fragment.
        currentFragment = obj as? Fragment
    }
}
