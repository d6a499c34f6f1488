package com.renrorel.coterie.ui.home.coterie.feed

import android.os.MessageQueue
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.addFirstItem
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.setTextAndColor
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.extension.stringOf as stringFrom
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.ListGuideItem
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.home.coterie.feed.adapter.TopicPagerAdapter
import com.renrorel.coterie.ui.home.coterie.feed.topic.TopicsFragment
import com.renrorel.coterie.ui.home.coterie.notices.CoterieCacheInfo
import com.renrorel.coterie.ui.home.coterie.notices.countUnread
import com.renrorel.coterie.widget.DESView
import com.renrorel.coterie.widget.FloatDESView
import com.renrorel.coterie.widget.ShareTopicDialog
import com.renrorel.coterie.widget.card.PlaceholderHolder
import com.renrorel.coterie.widget.loading.AnnoyingRefresh
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CoterieFragment : AppBaseFragment(), CoroutineScope, DESView.SortChangeListener,
    ShareTopicDialog.ShareGroupCompanion.ShareClickListener, FloatDESView.PosListener {

    private var pageIndex = 0
    private lateinit var coterie: Coterie
    private lateinit var identifier: String
    private var hideNotifications = false

    companion object {
        fun newInstance(): CoterieFragment = CoterieFragment()

        // Holds the fragment weakly so a pending idle callback does not keep it alive
        class QueueIdleHandler(private val weakReference: WeakReference<CoterieFragment>) :
            MessageQueue.IdleHandler {
            override fun queueIdle(): Boolean {
                Log.d("CoterieFragment", "queueIdle")
                weakReference.get()?.onMainQueueIdle()
                return false
            }
        }
    }

    private fun updateNotificationCount(cacheInfo: ConcurrentHashMap<String, CoterieCacheInfo>?) {
        if (hideNotifications) {
            allNotificationCountTv.setVisible(false)
        } else {
            val count = cacheInfo?.filter {
                identifier != it.key
            }?.entries?.sumBy {
                it.value.countUnread()
            } ?: 0
            allNotificationCountTv.setTextAndColor("${count + (createLifecycleObserver().unreadCount().value ?: 0)}", R.color.transparent)
        }
    }

    private fun stopRefreshAfterDelay() {
        if (refresh.isRefreshing()) {
            launch {
                delay(1400)
                refresh.setRefreshing(false)
            }
        }
    }

    private fun applyBlockedState(): Int {
        if (coterie.blocked) {
            val blockedTxt = if (coterie.blocked_days == 0) {
                stringOf(R.string.block_coterie_notice_forever)
            } else {
                String.format(
                    MyApp.instance.stringFrom(R.string.block_coterie_notice),
                    coterie.blocked_days
                )
            }
            val blockState: Int
            if (getCoterieDetail()?.me?.role == UserRole.admin) {
                blockState = 1
                // 如果是管理员，则Feed数据不会被清理
                // 移除View
                adapter.a().filterIsInstance<ListGuideItem>().firstOrNull()?.let {
                    adapter.c(it)
                }
                addFirstItem(adapter, ListGuideItem(blockedTxt))
            } else {
                blockState = 2
                //非管理员，Feed数据会清理显示屏蔽View
                adapter.c()
                addFirstItem(adapter, ListGuideItem(blockedTxt))
                //移除掉分类
                feedsViewPager.visibility = View.GONE
                labelLayout.visibility = View.GONE
            }
            return blockState
        } else {
            // 移除View
            adapter.a().filterIsInstance<ListGuideItem>().firstOrNull()?.let {
                adapter.c(it)
            }
        }
        return 0
    }

    private fun addGuideCard() {
        adapter.a().filterIsInstance<PlaceholderHolder>().firstOrNull()?.let {
            adapter.c(it)
        }
        val detail = getCoterieDetail()
        if (detail?.me?.role == UserRole.admin && detail?.space?.guide_confirmed == false) {
            addFirstItem(adapter, PlaceholderHolder())
        }
    }

    private fun setupRefresh() {
        val anim = AnimationUtils.loadAnimation(requireActivity(), R.anim.rotate_anim_loading)

        refresh.setRefreshHeight(dp(48f))
        refresh.setOnStateListener(object : AnnoyingRefresh.OnStateListener {
            override fun onPulling(view: View, delatY: Float, distance: Float) {
                if (distance == 0F) progressBar.visibility = View.VISIBLE
                progressBar.setProgress((distance * 100).toInt())
                annoyingBg.update((delatY / 2.5).toInt(), distance)
            }

            override fun onRelease() {
                progressBar.visibility = View.INVISIBLE
                animation_view.visibility = View.VISIBLE
                animation_view.a()
                animation_view.startAnimation(anim)
            }

            override fun onReset() {
                animation_view.visibility = View.GONE
                animation_view.d()
                animation_view.clearAnimation()
            }
        })
        refresh.setOnRefreshListener(object : AnnoyingRefresh.OnRefreshListener {
            override fun onRefresh() {
                setLoadingState(true)
            }
        })
    }

    override fun onSortChanged(refresh: Boolean) {
        val pagerAdapter = feedsViewPager.adapter
        if (pagerAdapter is TopicPagerAdapter) {
            val targetFragment = pagerAdapter.currentFragment()
            if (targetFragment is TopicsFragment) {
                childFragmentManager.fragments
                        .filterIsInstance<TopicsFragment>()
                        .forEach { shouldRefreshFragment ->
                            val key =
                                    if (floatDesView.visibility == View.VISIBLE) floatDesView.selectedKey else desView.selectedKey
                            shouldRefreshFragment.applyLabelAndSort(pageIndex, key)
                            if (refresh && shouldRefreshFragment == targetFragment) {
                                shouldRefreshFragment.showPlaceHolder()
                                targetFragment.loadFirstPage()
                            } else {
                                shouldRefreshFragment.setLoading(false)
                                shouldRefreshFragment.showPlaceHolder()
                            }
                        }
            }
        }
    }
}
