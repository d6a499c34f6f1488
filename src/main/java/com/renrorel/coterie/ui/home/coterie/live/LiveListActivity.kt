/*
 * Shows a coterie's live list, either as one public list or as two tabs for public and private
 * lives, depending on the response the view model emits. onCreate observes liveViewModel.liveList
 * and then starts the first load, and each emission chooses between showList and setupContent. The
 * create button's tag, set by updateCreateButton, carries the permission that the click handler
 * reads later. Refreshes come from onRestart, from a LiveStatusEvent on EventBus and from a
 * successful create result; each one reloads the response and asks every LiveListFragment to load
 * again.
 */
package com.renrorel.coterie.ui.home.coterie.live

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.withAlpha as alphaColor
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.roundedDrawable as gradientDrawable
import com.renrorel.coterie.extension.notDoubleClick
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.extension.setVisible as visible
import com.renrorel.coterie.extension.visible
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.browser.CreateLiveActivity
import com.renrorel.coterie.ui.browser.SuccessParams
import com.renrorel.coterie.ui.home.coterie.live.LiveListFragment.Companion.SuccessParamsHolder as LiveStatusEvent
import com.renrorel.coterie.ui.home.coterie.live.data.LiveListResponse
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.ToastUtils
import kotlinx.android.synthetic.main.activity_live_list.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LiveListActivity : AppBaseActivity() {
    /**
     * Read lazily from the extra that start puts, so it is only fetched once the intent is
     * available.
     */
    private val identifier: String by lazy {
        intent.getStringExtra("identifier")
    }

    /**
     * Null when CoterieStore has no coterie for this identifier; setupTitleBar then skips all
     * theming.
     */
    private val coterie by lazy {
        CoterieStore.getCoterie(identifier)?.space
    }

    /**
     * Scoped to this activity, so every method here shares the same liveList.
     */
    private val liveViewModel by lazy {
        ViewModelProvider(this).get(LiveListViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_list)

        setupTitleBar()

        // Each emission rebuilds the layout. With a private tab, the create button and two tabs
        // are shown; otherwise the button is hidden and only the public list is shown. The
        // observer is registered before the load starts.
        liveViewModel.liveList.observe(this, Observer {
            if (it.hasPrivateTab) {
                flCreateLive.visible(true)
                setupContent(it)
            } else {
                flCreateLive.visible(false)
                showList(it)
            }
        })
        liveViewModel.loadLiveList(identifier, "")

        // Fades from the window grey at alpha 0 at the top to the opaque grey at the bottom.
        createTopTransparent.background =
                gradientDrawable(this, 0f, intArrayOf(alphaColor(colorOf(this, R.color.colorWindowGreyBg), 0)
                        , colorOf(this, R.color.colorWindowGreyBg)), GradientDrawable.Orientation.TOP_BOTTOM)
    }

    /**
     * Hides the pager and replaces whatever is in flLiveList with a single fragment, so repeated
     * emissions don't stack fragments.
     */
    private fun showList(it: LiveListResponse) {
        llViewPager.visible(false)
        flLiveList.visible(true)
        val list = it.publicList
        val f = LiveListFragment.newInstance(identifier = identifier, dataList = list)
        supportFragmentManager.beginTransaction().replace(R.id.flLiveList, f, "public").commit()
    }

    private fun setupContent(it: LiveListResponse) {
        // Tabs stay at their layout colours when the space or its theme_color is missing.
        CoterieStore.getCoterie(identifier)?.space?.theme_color?.let {
            tabLayout.setTextSelectColor(it.color())
            tabLayout.setIndicatorColor(it.color())
            tabLayout.setTextUnselectColor(it.color("99"))
        }

        val titles = listOf(stringOf(this, R.string.public_live), stringOf(this, R.string.private_live))

        // Page 0 is the public list and page 1 is the private one. A null privateList becomes an
        // empty list, and a new adapter is set on every emission.
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return if (position == 0) {
                    LiveListFragment.newInstance(0, true, identifier
                            , it.publicList)
                } else {
                    LiveListFragment.newInstance(1, true, identifier
                            , it.privateList ?: listOf())
                }
            }

            override fun getPageTitle(position: Int): CharSequence {
                return titles[position]
            }

            override fun getCount(): Int {
                return 2
            }
        }
        tabLayout.setViewPager(viewPager)

        // Must run before the click subscription so the tag already holds a Boolean when the
        // handler casts it.
        updateCreateButton(it)
        // Clicks are throttled twice, by notDoubleClick(1000) and by LogUtils.isFastClick.
        val disposable = tvCreateLive.notDoubleClick(1000)
                .subscribe { v ->
                    if (LogUtils.isFastClick()) return@subscribe
                    if (v.tag as Boolean) {
                        CreateLiveActivity.start(this, identifier)
                    } else {
                        ToastUtils.show(stringOf(this, R.string.can_not_create_live))
                    }
                }
        // Ties the click subscription to this activity's lifecycle.
        RequestHelper.bindLifecycle(disposable, this)
    }

    override fun onRestart() {
        super.onRestart()
        // Returning to this screen, for example from CreateLiveActivity, reloads both the
        // permission and the lists.
        refreshList()
    }

    // Reloads the entry state, then every list fragment currently shown
    private fun refreshList() {
        liveViewModel.loadLiveListWithCallback(identifier, "") {
            updateCreateButton(it)
            supportFragmentManager.fragments.filterIsInstance<LiveListFragment>().forEach {
                it.loadData()
            }
        }
    }

    /**
     * Runs on the main thread because it touches views. viewPager is null-safe so the call is
     * harmless in single-list mode.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refresh(event: LiveStatusEvent) {
        event.getParams()?.let {
            // Public selects tab 0 and private selects tab 1.
            viewPager?.setCurrentItem(if (it.isPublic) 0 else 1)
        }
        refreshList()
    }

    // The tag holds whether creating a live is allowed; read by the click handler
    private fun updateCreateButton(it: LiveListResponse) {
        tvCreateLive.alpha = if (it.canCreate) 1f else 0.4f
        tvCreateLive.tag = it.canCreate
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A successful create posts the event, which refresh handles, and then jumps to the tab
        // matching the new live.
        if (requestCode == RequestCodes.code71 && resultCode == Activity.RESULT_OK) {
            EventBus.getDefault().post(LiveStatusEvent())
            (data?.getSerializableExtra("successParams") as SuccessParams?)?.let {
                viewPager?.setCurrentItem(if (it.isPublic) 0 else 1)
            }
        }
    }

    private fun setupTitleBar() {
        midTitle.text = stringOf(this, R.string.live)
        // Without a theme colour there is no back icon, no navigation listener and no gradient on
        // the create button.
        coterie?.theme_color?.let {
            toolbar.navigationIcon = drawableOf(this, R.drawable.svg_back_dark)
            toolbar.setNavigationOnClickListener {
                finish()
            }

            tvCreateLive.background = gradientDrawable(this, dp2px(this, 4f), it.covert(), GradientDrawable.Orientation.LEFT_RIGHT)
        }
    }

    companion object {
        fun start(activity: Activity, identifier: String) {
            val intent = Intent(activity, LiveListActivity::class.java).apply {
                putExtra("identifier", identifier)
            }
            // Opened for a result, and finish always answers RESULT_OK.
            activity.startActivityForResult(intent, RequestCodes.code72)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current,
                    R.anim.activity_anim_current_to_left_half)
        }
    }

    override fun finish() {
        // Set before super.finish so the caller receives RESULT_OK whether the user goes back or
        // leaves by the toolbar.
        setResult(Activity.RESULT_OK)
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current,
                R.anim.activity_anim_current_to_right)
    }
}
