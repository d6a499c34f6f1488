package com.renrorel.coterie.ui.home.coterie.feed

import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import com.google.android.material.appbar.AppBarLayout
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.Menu
import com.renrorel.coterie.ui.home.coterie.feed.adapter.TopicPagerAdapter
import com.renrorel.coterie.ui.home.coterie.feed.topic.TopicsFragment
import com.renrorel.coterie.utils.AppBarStateChangeListener
import com.renrorel.coterie.widget.dialog.ListDialog
import com.renrorel.coterie.widget.dialog.ReportDialogHelper
import com.renrorel.coterie.widget.loading.showAnnoyingLoading
import kotlinx.android.synthetic.main.fragment_coterie_preview.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CoteriePreviewFragment : Fragment() {

    private val args: CoteriePreviewFragmentArgs by navArgs()

    private fun setIcons(bmp: Bitmap, smallBmp: Bitmap) {
        icon_bg.setImageBitmap(bmp)
        action_avatar_bg.setImageBitmap(smallBmp)
    }

    private inner class AppBarOffsetListener : AppBarStateChangeListener() {
        override fun onOffsetChanged(topMargin: Int) {
            // Offsets are ignored while a refresh is running.
            if (refresh.isRefreshing) return
            val toolbarHeight = background.height - toolbar.height
            Log.d(tag, "${background.height} -- ${toolbar.height} -- $toolbarHeight")
            // Collapse progress: 0 when fully expanded, 1 or more once the collapsible part has
            // scrolled away. With background 600 px and toolbar 200 px, the range is 400 px, so a
            // topMargin of -200 gives 0.5.
            var rate = (Math.abs(topMargin) / toolbarHeight.toFloat())
            if (tabPos == 0) {
                // 0 means not yet measured, so this is computed on first use after layout.
                tabPos = (toolbarMain.height - action_avatar_rl.height) / 2
            }
            Log.d(tag, "$rate -- $tabPos -- $isLoadingOf")
            // isLoadingOf makes the avatar animate only once per crossing of 1. translationYBy is
            // relative, so repeated calls would keep shifting it.
            if (rate > 1 && !isLoadingOf) {
                isLoadingOf = true
                Log.d(tag, "rateChange is true-- $isLoadingOf")
                action_avatar_rl.animate().translationYBy(-tabPos.toFloat()).alpha(1f).setDuration(120L)
                // Clamped so the alpha values below stay within 0..1.
                rate = 1f
            } else if (rate < 1 && isLoadingOf) {
                isLoadingOf = false
                Log.d(tag, "rateChange is false-- $isLoadingOf")
                action_avatar_rl.animate().translationYBy(tabPos.toFloat()).alpha(0f).setDuration(120L)
            }
            toolbarBg.alpha = rate

            // Pull-to-refresh is allowed only while fully expanded.
            refresh.isEnabled = rate <= 0

            //透明度改变
            backgroundColor.alpha = rate
            maskbg.alpha = 1 - rate
            val params = background.layoutParams as ViewGroup.MarginLayoutParams
            // This is negative, for example 200 - 600 = -400. The background stops moving once
            // only the toolbar-sized part remains visible.
            val maskHeight = toolbar.height - background.height
            if (topMargin < maskHeight) {
                params.topMargin = maskHeight
            } else {
                params.topMargin = topMargin
            }
            background.layoutParams = params
            backgroundColor.layoutParams = params

            if(previewMode != "null") {
                // Once scrolled 8dp past labelLayout, the floating tab bar takes over the
                // ViewPager and copies the tab selection. It is shown only when a theme colour
                // exists, but the scroll is always dispatched here before returning.
                if (floatDesView.visibility != View.VISIBLE && labelLayout.top + dp(8F) <= Math.abs(topMargin)) {
                    detailResponse?.space?.theme_color?.let { themeColor ->
                        visiblePages.add(feedsViewPager.currentItem)
                        floatDesView.visibility = View.VISIBLE
                        floatDesView.background = createGradientDrawable(themeColor.covert())
                        floatDesView.attachViewPager(feedsViewPager, this@CoteriePreviewFragment)
                        floatDesView.syncSelection(desView.tabPos, desView.selectedPos)
                    }

                    dispatchOuterScroll(0, topMargin)
                    return
                } else if (floatDesView.visibility == View.VISIBLE && labelLayout.top + dp(8F) > Math.abs(topMargin)) {
                    floatDesView.visibility = View.GONE
                    desView.attachViewPager(feedsViewPager, this@CoteriePreviewFragment)
                    desView.syncSelection(floatDesView.tabPos, floatDesView.selectedPos)
                    visiblePages.clear()
                    val topicFragment =
                        (feedsViewPager.adapter as? TopicPagerAdapter)?.currentFragment as? TopicsFragment
                    if (topicFragment != null) {
                        for (i in childFragmentManager.fragments) {
                            if (i is TopicsFragment) {
                                if (i != topicFragment) {
                                    i.scrollToTop()
                                }
                            }
                        }
                    }
                }
            }


            dispatchOuterScroll(0, topMargin)
        }

        override fun onStateChanged(appBarLayout: AppBarLayout, state: AppBarStateChangeListener.State) {
            setAppBarState(state)
            // 展开状态完成时显示刷新动画
            if (isRefreshPending && state == AppBarStateChangeListener.State.EXPANDED) {
                // Waits 50 ms after EXPANDED before showing the loading indicator, then clears the
                // pending flag.
                lifecycleScope.launch {
                    delay(50)
                    showAnnoyingLoading(refresh, lifecycleScope)
                    isRefreshPending = false
                }
            }
        }
    }

    private class ReportClickListener(
        private val adapter: com.werb.library.a_2,
        private val activity: AppCompatActivity,
        private val targetId: String,
        private val targetType: String,
        private val reportPopupList: ListDialog
    ) :
        com.werb.library.a.a_2() {
        /**
         * The list is dismissed first. The chosen title is matched against localized strings and
         * mapped to report codes 10 to 60. Cancel does nothing.
         */
        override fun a(view: View, position: Int) {
            val menu = adapter.a(position) as Menu
            reportPopupList.dismiss()
            when (menu.title) {
                stringOf(MyApp.instance, R.string.report_1) -> {
                    ReportDialogHelper.showReportDialog(activity, 10, targetId, targetType)
                }
                stringOf(MyApp.instance, R.string.report_2) -> {
                    ReportDialogHelper.showReportDialog(activity, 20, targetId, targetType)
                }
                stringOf(MyApp.instance, R.string.report_3) -> {
                    ReportDialogHelper.showReportDialog(activity, 30, targetId, targetType)
                }
                stringOf(MyApp.instance, R.string.report_4) -> {
                    ReportDialogHelper.showReportDialog(activity, 40, targetId, targetType)
                }
                stringOf(MyApp.instance, R.string.report_5) -> {
                    ReportDialogHelper.showReportDialog(activity, 50, targetId, targetType)
                }
                stringOf(MyApp.instance, R.string.report_6) -> {
                    ReportDialogHelper.showReportDialog(activity, 60, targetId, targetType)
                }
                stringOf(MyApp.instance, R.string.cancel) -> {
                }
            }
        }
    }
}
