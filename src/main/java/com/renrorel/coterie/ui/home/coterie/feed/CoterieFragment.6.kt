package com.renrorel.coterie.ui.home.coterie.feed

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.MessageQueue
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.room.EmptyResultSetException
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.SimpleColorFilter
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieValueCallback
import com.google.android.material.appbar.AppBarLayout
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.extension.addFirstItem
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.dimenOf as getDimenPx
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.hasUploadProgress
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.UploadProgress
import com.renrorel.coterie.model.po.FeedPageParam
import com.renrorel.coterie.model.vo.Tab
import com.renrorel.coterie.network.bind
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.editor.viewmodel.TopicEditorRepository
import com.renrorel.coterie.ui.home.config.vo.TipRankingHelper
import com.renrorel.coterie.ui.home.config.vo.SortPattern
import com.renrorel.coterie.ui.home.coterie.feed.adapter.TopicPagerAdapter
import com.renrorel.coterie.ui.home.coterie.feed.behaviour.FeedBehaviour
import com.renrorel.coterie.ui.home.coterie.feed.topic.TopicsFragment
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.CoterieFeedViewModel
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.utils.LogUtils.getPreference as getSpInt
import com.renrorel.coterie.utils.LogUtils.isFastClick as isFastClick
import com.renrorel.coterie.utils.checkVisitor as isNotLoggedIn
import com.renrorel.coterie.widget.DESView
import com.renrorel.coterie.widget.FloatDESView
import com.renrorel.coterie.widget.ShareTopicDialog
import com.renrorel.coterie.widget.dialog.PayDialog
import com.renrorel.coterie.widget.loading.AnnoyingBackground
import com.renrorel.coterie.widget.loading.AnnoyingProgressBar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.util.HashSet
import kotlinx.coroutines.CoroutineScope

class CoterieFragment :
        AppBaseFragment(),
        DESView.SortChangeListener,
        FloatDESView.PosListener,
        ShareTopicDialog.ShareGroupCompanion.ShareClickListener,
        CoroutineScope {

    private var loadingDialog: ShareTopicDialog? = null
    private var payDialog: PayDialog? = null
    private var behaviour: FeedBehaviour? = null
    private lateinit var mTopicEditorRepository: TopicEditorRepository
    private lateinit var coterie: Coterie
    private lateinit var identifier: String
    private var feedLoaded = false
    private val feedViewModel by lazy { ViewModelProviders.of(this).get(CoterieFeedViewModel::class.java) }
    private val tabs: List<Tab> = ArrayList()
    private var sortPatterns: List<SortPattern> = emptyList()
    private val topicIds = HashSet<Int>()

    private fun setupFeedPager(detailResponse: CoterieDetailResponse, refresh: Boolean) {
        refreshTopics()
        // With no space identifier nothing else is set up, though the current page has already
        // been scrolled to the top.
        val spaceIdentifier = detailResponse.space?.identifier ?: return
        val pinnedLabels = detailResponse.pinned_labels
        toggleLabelVisibility(pinnedLabels)

        // The behaviour shares topicIds with this fragment, so the tab-blank click below changes
        // the same set the behaviour reads.
        behaviour = FeedBehaviour(
            topicIds,
            requireView().findViewById<AppBarLayout>(R.id.appbar),
            requireView().findViewById<FloatDESView>(R.id.floatDesView)
        )

        behaviour?.run {
            requireView().findViewById<TopicViewPager>(R.id.feedsViewPager)
                .addOnPageChangeListener(this)
        }
        // An adapter already on the pager means the feed was built before. It is not rebuilt; it
        // is only reloaded when refresh is set.
        if (requireView().findViewById<TopicViewPager>(R.id.feedsViewPager).adapter != null) {
            if (refresh) {

                (requireView().findViewById<TopicViewPager>(R.id.feedsViewPager).adapter as? TopicPagerAdapter)
                    ?.let { adapter ->
                        (adapter.currentFragment() as? TopicsFragment)?.run {
                            // Pinned labels are reloaded on every TopicsFragment child, not only
                            // the visible one, but only the current page fetches its first page
                            // again.
                            this@CoterieFragment.childFragmentManager.fragments.forEach {
                                if (it is TopicsFragment) it.loadPinnedLabels()
                            }
                            loadFirstPage()
                        }
                    }
            }

        } else {
            val sortType = detailResponse.space?.sort_pattern

            // Without loaded patterns the defaults are used, so sortPatterns[finalPos] below has a
            // list to index into.
            if (sortPatterns.isEmpty()) sortPatterns = TipRankingHelper.defaultSortPatterns()
            val pos = if (sortType.isNullOrEmpty()) 0 else sortPatterns.indexOfFirst { it.pattern_key == sortType }
            // indexOfFirst returns -1 when no pattern has the server's key, so an unknown key or
            // an out-of-range index falls back to the first pattern. For example, a sort_pattern
            // missing from the defaults gives -1, and the pager opens on index 0.
            val finalPos = if (pos < 0 || pos > sortPatterns.size) 0 else pos

            requireView().findViewById<TopicViewPager>(R.id.feedsViewPager).adapter =
                TopicPagerAdapter(
                    childFragmentManager, tabs, FeedPageParam(
                        identifier = spaceIdentifier,
                        tabPos = requireView().findViewById<DESView>(R.id.desView).getTabPos(),
                        sortPattern = sortPatterns[finalPos].pattern_key
                    )
                )
            requireView().findViewById<FloatDESView>(R.id.floatDesView).setup(
                requireView().findViewById<TopicViewPager>(R.id.feedsViewPager),
                pinnedLabels,
                listener = this,
                currentPos = finalPos,
                sortPatterns = sortPatterns
            )
            requireView().findViewById<DESView>(R.id.desView).setup(
                requireView().findViewById<TopicViewPager>(R.id.feedsViewPager),
                pinnedLabels,
                listener = this,
                currentPos = finalPos,
                sortPatterns = sortPatterns
            )
        }
        requireView().findViewById<TopicViewPager>(R.id.feedsViewPager).visibility = View.VISIBLE
        // Keeps up to 10 pages on each side alive, so switching tabs does not recreate their
        // fragments and reload their feeds.
        requireView().findViewById<TopicViewPager>(R.id.feedsViewPager).offscreenPageLimit = 10


        // Tapping blank tab space resets the app bar behaviour, scrolls the current page up and
        // drops that page index from topicIds.
        requireView().findViewById<FloatDESView>(R.id.floatDesView).setOnTabBlankClickListener {
            behaviour?.reset()
            (requireView().findViewById<TopicViewPager>(R.id.feedsViewPager).adapter as? TopicPagerAdapter)
                ?.let { adapter ->
                    (adapter.currentFragment() as? TopicsFragment)?.run {
                        this.scrollToTop()
                    }

                    // stop tracking the page that is currently shown
                    topicIds.removeAll {
                        it == requireView().findViewById<TopicViewPager>(R.id.feedsViewPager).currentItem
                    }
                }
        }
    }

    private fun refreshTopics() {
        (requireView().findViewById<TopicViewPager>(R.id.feedsViewPager).adapter as? TopicPagerAdapter)
            ?.let { adapter ->
                (adapter.currentFragment() as? TopicsFragment)?.run {
                    this.scrollToTop()
                }
            }
    }

    private fun observeUploads() {
        val disposable = mTopicEditorRepository.getUploadTopic(identifier)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Non-admins never see state 2 as such; for them it is treated as state 0.
                if (!isCoterieAdmin() && it.isUpload == 2) {
                    it.isUpload = 0
                }
                selectLabel(it.id)
                // 0 shows a progress item without progress, 1 removes any progress item, and 2
                // shows the percent saved under this identifier (0 if absent). Any other value
                // shows progress at 0.
                when (it.isUpload) {
                    0 -> {
                        labelAdapter.addFirstItem(UploadProgress(false))
                    }
                    1 -> {
                        val index = labelAdapter.hasUploadProgress
                        if (index != -1) {
                            labelAdapter.b(index)
                            // Posted so item decorations are recomputed after the adapter change
                            // has been applied.
                            requireView().findViewById<RecyclerView>(R.id.recyclerView)
                                .post { requireView().findViewById<RecyclerView>(R.id.recyclerView).invalidateItemDecorations() }
                        }
                    }
                    2 -> labelAdapter.addFirstItem(
                        UploadProgress(
                            true,
                            getSpInt(requireActivity(), identifier, 0) ?: 0
                        )
                    )
                    else -> labelAdapter.addFirstItem(UploadProgress(true, 0))
                }
            }, {
                // Room's RxJava query signals "no row" with EmptyResultSetException. With no
                // pending upload, any leftover progress item is removed. Other errors are ignored.
                if (it is EmptyResultSetException) {
                    val index = labelAdapter.hasUploadProgress
                    if (index != -1) {
                        labelAdapter.b(index)
                        requireView().findViewById<RecyclerView>(R.id.recyclerView)
                            .post { requireView().findViewById<RecyclerView>(R.id.recyclerView).invalidateItemDecorations() }
                    }
                }
            })
        // The subscription is handed to bind with this fragment rather than kept in a field.
        bind(disposable, this)
    }

    private fun applyThemeColor() {
        // Nothing is themed when the coterie has no theme color.
        coterie.theme_color?.run {
            val color = color()

            // set background color
            requireView().findViewById<FloatDESView>(R.id.floatDesView)
                    .background = createGradientDrawable(covert())

            // set edge gradient color
            val leftEdgeDrawable = GradientDrawable()
            leftEdgeDrawable.shape = GradientDrawable.OVAL
            leftEdgeDrawable.colors = covert()
            leftEdgeDrawable.orientation = GradientDrawable.Orientation.LEFT_RIGHT

            // set edge stroke color
            val edgeDrawable = GradientDrawable()
            edgeDrawable.shape = GradientDrawable.OVAL
            edgeDrawable.setColor(Color.TRANSPARENT)
            edgeDrawable.setStroke(requireActivity().getDimenPx(R.dimen.dimen_1), getColorRes(R.color.black_text_8))

            // put the two drawables into a layerDrawable
            val layerDrawable = LayerDrawable(arrayOf(leftEdgeDrawable, edgeDrawable))

            requireView().findViewById<FrameLayout>(R.id.fb).background = layerDrawable

            //set bg
            requireView().findViewById<AnnoyingBackground>(R.id.annoyingBg).bgColor.alpha = 0f
            val gradientDrawable = createGradientDrawable(covert())

            requireView().findViewById<AnnoyingBackground>(R.id.annoyingBg).setBackgroundImage(coterie.bg_image?.url, gradientDrawable)

            //update progressbar color
            val colorFilter = SimpleColorFilter(color)
            requireView().findViewById<AnnoyingProgressBar>(R.id.progressBar).setProgressColor(color)
            requireView().findViewById<LottieAnimationView>(R.id.animation_view)
                    .addValueCallback(
                            KeyPath("color-layer", "**"),
                            LottieProperty.COLOR_FILTER,
                            LottieValueCallback(colorFilter)
                    )

            // fab
            requireView().findViewById<AppCompatImageView>(R.id.fab).setOnClickListener {
                // The checks run cheapest first, and each one stops the click without opening
                // anything.
                if (isFastClick()) {
                    return@setOnClickListener
                }

                // Assumes the host activity is an AppCompatActivity; any other host makes this
                // cast throw.
                if ((context as AppCompatActivity).isNotLoggedIn()) return@setOnClickListener

                if (coterie.blocked) {
                    ToastUtils.show(getStringRes(R.string.try_after_unblocked))
                    return@setOnClickListener
                }

                if (coterieDetailResponse?.me?.expired == true) {
                    ToastUtils.show(getStringRes(R.string.try_after_renew_pay))
                    return@setOnClickListener
                }

                val disposable = mTopicEditorRepository.getUploadTopic(identifier)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // Publishing is allowed only when the stored state is neither 0 nor 2.
                            // A missing row, handled in the error branch, also allows it.
                            if (it.isUpload != 0 && it.isUpload != 2) {
                                coterieDetailResponse?.let { detail -> updateHeader(detail) }
                            } else {
                                ToastUtils.show(getStringRes(R.string.is_not_enable_publish_topic))
                            }
                        }, {
                            if (it is EmptyResultSetException) {
                                coterieDetailResponse?.let { detail -> updateHeader(detail) }
                            }
                        })
                bind(disposable, this@CoterieFragment)
            }
        }
    }

    companion object {

        fun newInstance(): CoterieFragment = CoterieFragment()

        /**
         * Holds the fragment weakly so a queued idle handler does not keep a destroyed fragment
         * alive.
         */
        class FeedIdleHandler(private val weakReference: WeakReference<CoterieFragment>) : MessageQueue.IdleHandler {
            override fun queueIdle(): Boolean {
                Log.d("CoterieFragment", "queueIdle")
                weakReference.get()?.onQueueIdle()
                // Returning false removes the handler after one idle pass.
                return false
            }
        }
    }

}
