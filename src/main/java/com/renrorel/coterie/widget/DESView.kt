/*
 * Shows a fixed-mode tab strip beside a sort selector and keeps a sort index, its pattern key and
 * its label in step with the tabs. The host calls setup or setupPager to attach a ViewPager and a
 * SortChangeListener; setup also supplies labels and the patterns. Tapping the sort area opens a
 * CustomPopWindow list. Tab selections may reset the sort to defaultSortPos, depending on a
 * Boolean tag on the pager.
 */
package com.renrorel.coterie.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.renrorel.coterie.R
import com.renrorel.coterie.common.ext.getActivityContext
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.vo.Tab
import com.renrorel.coterie.ui.home.config.vo.SortPattern
import com.renrorel.coterie.utils.checkVisitor as canClickSortIfNoLogin
import com.renrorel.coterie.utils.show as showShort
import com.renrorel.coterie.widget.punch.CustomPopWindow
import com.renrorel.coterie.widget.punch.PopListAdapter
import kotlinx.android.synthetic.main.widget_view_des.view.*

open class DESView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), TabLayout.OnTabSelectedListener {

    // The pop-up list is the only caller shown, and it always passes true.
    interface SortChangeListener {
        fun onSortChanged(isTabClick: Boolean)
    }

    private val rootView: View

    var selectedPos: Int = 0
    var selectedKey: String = ""
    var tabPos = 0
    var defaultSortPos = 0
    var sort: List<SortPattern> = arrayListOf()
    private var viewPager: ViewPager? = null
    private var tabs: List<Tab>
    private var labels: List<Label>? = null
    private var listener: SortChangeListener? = null
    var click = true

    init {
        orientation = HORIZONTAL
        rootView = LayoutInflater.from(context)
            .inflate(R.layout.widget_view_des, this, true)
        with(rootView.tabLayout) {
            tabMode = TabLayout.MODE_FIXED
            addOnTabSelectedListener(this@DESView)
        }
        tabs = Tab.defaultTabs()
        for (tab in tabs) {
            rootView.tabLayout.addTab(rootView.tabLayout.newTab().setText(tab.name))
        }

        sortLL.setOnClickListener {
            // The guards run in order: the visitor check, then the click flag, then an empty
            // pattern list, so nothing opens when there are no sorts.
            if ((context as AppCompatActivity).canClickSortIfNoLogin()) {
                return@setOnClickListener
            }
            if (click.not()) {
                context.showShort(resString(R.string.enter_space_operation_new))
                return@setOnClickListener
            }
            if (sort.isNullOrEmpty()) {
                return@setOnClickListener
            }
            pop = CustomPopWindow.generateSortPopWindow(
                sortLL.getActivityContext(),
                sortLL,
                getSortArray(),
                selectedPos,
                intArrayOf(),
                intArrayOf(),
                true,
                PopListAdapter.OnItemClickListener { _, pos ->
                    if (selectedPos != pos) {
                        // Only a different entry updates state and notifies the listener; picking
                        // the current entry again just closes the pop-up.
                        selectedPos = pos
                        selectedKey = getSortKey()
                        rankSoft.text = getSortText()
                        listener?.onSortChanged(true)
                    }
                    pop.dismiss()
                }
            )
        }
    }

    fun setup(
        viewPager: androidx.viewpager.widget.ViewPager,
        labels: List<Label>,
        click: Boolean = true,
        listener: SortChangeListener,
        currentPos: Int,
        sortPatterns: List<SortPattern>
    ) {
        this.viewPager = viewPager
        this.labels = labels
        this.click = click
        this.listener = listener
        // Sort state is assigned before setupWithViewPager, so any tab selection that call
        // triggers sees non-null labels, this default and the new patterns.
        this.defaultSortPos = currentPos
        this.sort = sortPatterns
        selectedPos = currentPos
        selectedKey = getSortKey()
        rankSoft.text = getSortText()

        tabLayout.setupWithViewPager(viewPager)
    }

    fun setupPager(
        viewPager: androidx.viewpager.widget.ViewPager,
        listener: SortChangeListener
    ) {
        // Labels are left as they were, so if setup never ran they stay null and later tab
        // selections return early from updateForTab.
        this.viewPager = viewPager
        this.listener = listener
        rankSoft.text = getSortText()

        tabLayout.setupWithViewPager(viewPager)
    }

    // Example: with three patterns and selectedPos 1 this returns the second pattern_key; with
    // selectedPos 3 the size check fails and it returns an empty string.
    private fun getSortKey(): String {
        return if (sort.size > selectedPos) {
            sort.map { it.pattern_key }[selectedPos]
        } else {
            ""
        }
    }

    private fun getSortText(): String {
        return if (sort.size > selectedPos) {
            sort.map { it.translation }[selectedPos]
        } else {
            ""
        }
    }

    private fun getSortArray(): Array<String> {
        return if (sort.size > selectedPos) {
            sort.map { it.translation }.toTypedArray()
        } else {
            arrayOf()
        }
    }

    lateinit var pop: CustomPopWindow

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        val pos = tab?.position ?: return
        // without a Boolean tag on the pager the selection resets the sort to its default
        val clickByUser = viewPager?.tag as? Boolean ?: true
        updateForTab(pos, clickByUser)
        // The tag is put back to true after each selection, so a false tag affects only the next
        // selection.
        viewPager?.tag = true
    }

    private fun updateForTab(pos: Int, click: Boolean) {
        if (labels == null) {
            return
        }

        when (pos) {
            0 -> {
                tabPos = 0
            }
            1 -> {
                tabPos = 1
            }
        }
        // A user selection resets the index to defaultSortPos and refreshes the key; otherwise the
        // key is kept and only the label is refreshed.
        if (click) {
            selectedPos =
                defaultSortPos
            selectedKey = getSortKey()
        }
        rankSoft.text = getSortText()

    }

    fun selectSortPos(tabPos: Int, sortPos: Int) {
        val tab = rootView.tabLayout.getTabAt(tabPos)
        viewPager?.setTag(R.id.tab_click_by_user, false)
        tab?.select()
        // This is assigned after tab.select(), so the requested sortPos wins over any reset that
        // the tab selection performs.
        selectedPos = sortPos
        selectedKey = getSortKey()
        rankSoft.text = getSortText()
    }
}
