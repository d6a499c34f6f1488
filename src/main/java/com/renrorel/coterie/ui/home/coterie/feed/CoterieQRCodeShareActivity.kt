/*
 * Shows two pages of a coterie's share card in a tabbed pager and turns the visible page into a
 * JPEG that is either only saved or saved and then shared. The pager adapter records the on-screen
 * fragment in `setPrimaryItem`, and both the save button and `onShareClick` capture that
 * fragment's bitmap on `shareScope`. `ImageUtils` writes the bitmap, and its callback ends the
 * flow. The save path then shows a toast. The share path waits 300 ms on the main thread and hands
 * the file to `ShareManager` for the chosen target. `shareScope` is shared by every capture and is
 * cancelled in `onDestroy`, which stops any pending capture or share.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.drawableOf as getDrawableRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.replaceStatusBarPaddingHeight
import com.renrorel.coterie.proxy.ShareData
import com.renrorel.coterie.proxy.ShareImage
import com.renrorel.coterie.proxy.ShareTo
import com.renrorel.coterie.proxy.ShareType
import com.renrorel.coterie.proxy.share.ShareManager
import com.renrorel.coterie.store.AppStorage
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.ImageUtils
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.ShareTopicDialog
import java.lang.ref.WeakReference
import java.util.UUID
import kotlinx.android.synthetic.main.activity_coterie_qc_code_share.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CoterieQRCodeShareActivity : AppBaseActivity(),
    ShareTopicDialog.ShareGroupCompanion.ShareClickListener {
    /**
     * Read lazily from the launching intent and becomes an empty string when the extra is missing.
     * It is used both to look up the theme colour and as the argument for every page fragment.
     */
    private val identifier: String by lazy {
        intent?.getStringExtra(IntentKeys.identifierKey) ?: ""
    }
    /**
     * Built in `onCreate`. The share button and `onShareClick` both use it, so neither may run
     * before `onCreate`.
     */
    private lateinit var shareTopicDialog: ShareTopicDialog
    /**
     * The `SupervisorJob` means one failed child coroutine does not cancel the scope, so later
     * taps can still launch captures.
     */
    private val shareScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coterie_qc_code_share)
        replaceStatusBarPaddingHeight(appbar)

        // The dialog lists the targets from `ShareManager`. This activity receives the user's pick
        // through `onShareClick`.
        shareTopicDialog = ShareTopicDialog(
            this@CoterieQRCodeShareActivity,
            ShareManager().getNullShareTargets()
        )

        shareTopicDialog.setOnShareClickListener(this)

        initTitleAndTabs()
        initClickListeners()
    }

    /**
     * The dialog is closed before capturing. The image goes to a new file, and its callback picks
     * a `ShareManager` call by matching `data.shareTo` against `ShareTo` names. For example,
     * `QQ.name` builds a `ShareManager` with a weak reference to this activity, while
     * `WECHAT.name` uses the no-argument constructor. A value that matches no branch still saves
     * the file but shares nothing.
     */
    override fun onShareClick(data: ShareTopicDialog.ShareGroupCompanion.ShareItem) {
        shareTopicDialog.dismiss()
        showLoading(true)
        // A random UUID gives every capture its own file, so earlier images are never overwritten.
        val filePath =
            AppStorage.imageDir() + "/" + UUID.randomUUID() + ".jpg"

        // shareScope uses Dispatchers.Default, so the page is turned into a bitmap off the
        // main thread. This coroutine is cancelled when the activity is destroyed.
        shareScope.launch {
            delay(0L)
            // `currentFragment` is whichever page `setPrimaryItem` last reported, so the image
            // reflects the tab on screen when the tap happens.
            val lifecycleObserver =
                pagerAdapter.currentFragment.createLifecycleObserver()
            val bm = lifecycleObserver.captureBitmap()

            // The trailing lambda runs once saving is done. Loading is hidden there before the
            // share step begins.
            ImageUtils.saveBitmap(bm, filePath) {
                showLoading(false)
                /**
                 * 子线程到主线程延迟处理
                 */
                shareScope.launch(Dispatchers.Main) {
                    delay(300L)
                    // Every branch builds the same `ShareData` (an image type plus `filePath`),
                    // and only `shareTo` differs between them.
                    when {
                        data.shareTo == ShareTo.WECHAT.name ->
                            ShareManager().share(
                                ShareData(
                                    shareTo = ShareTo.WECHAT.name,
                                    shareType = ShareType.IMAGE.name,
                                    longImagePath = ShareImage(filePath)
                                )
                            )
                        data.shareTo == ShareTo.WECHAT_MOMENT.name ->
                            ShareManager().share(
                                ShareData(
                                    shareTo = ShareTo.WECHAT_MOMENT.name,
                                    shareType = ShareType.IMAGE.name,
                                    longImagePath = ShareImage(filePath)
                                )
                            )
                        // The activity is passed inside a `WeakReference`, so this call gives
                        // `ShareManager` no strong reference to it.
                        data.shareTo == ShareTo.WEIBO.name ->
                            WeakReference<Activity>(this@CoterieQRCodeShareActivity).let { weakRef ->
                                ShareManager(weakRef)
                                    .share(
                                        ShareData(
                                            shareTo = ShareTo.WEIBO.name,
                                            shareType = ShareType.IMAGE.name,
                                            longImagePath = ShareImage(filePath)
                                        )
                                    )
                            }
                        data.shareTo == ShareTo.QQ.name -> {
                            WeakReference<Activity>(this@CoterieQRCodeShareActivity).let { weakRef ->
                                ShareManager(weakRef)
                                    .share(
                                        ShareData(
                                            shareTo = ShareTo.QQ.name,
                                            shareType = ShareType.IMAGE.name,
                                            longImagePath = ShareImage(filePath)
                                        )
                                    )
                            }
                        }
                        data.shareTo == ShareTo.FACEBOOK.name -> {
                            WeakReference<Activity>(this@CoterieQRCodeShareActivity).let { weakRef ->
                                ShareManager(weakRef)
                                    .share(
                                        ShareData(
                                            shareTo = ShareTo.FACEBOOK.name,
                                            shareType = ShareType.IMAGE.name,
                                            longImagePath = ShareImage(filePath)
                                        )
                                    )
                            }
                        }
                        data.shareTo == ShareTo.TWITTER.name -> {
                            WeakReference<Activity>(this@CoterieQRCodeShareActivity).let { weakRef ->
                                ShareManager(weakRef)
                                    .share(
                                        ShareData(
                                            shareTo = ShareTo.TWITTER.name,
                                            shareType = ShareType.IMAGE.name,
                                            longImagePath = ShareImage(filePath)
                                        )
                                    )
                            }
                        }
                        // `MORE` goes through the same weak-reference path as the other non-WeChat
                        // targets.
                        data.shareTo == ShareTo.MORE.name -> {
                            WeakReference<Activity>(this@CoterieQRCodeShareActivity).let { weakRef ->
                                ShareManager(weakRef)
                                    .share(
                                        ShareData(
                                            shareTo = ShareTo.MORE.name,
                                            shareType = ShareType.IMAGE.name,
                                            longImagePath = ShareImage(filePath)
                                        )
                                    )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The save button repeats the capture-and-save steps without sharing. The file path is built
     * inside the coroutine, again with a fresh UUID name.
     */
    private fun initClickListeners() {
        mSavePhoto.setOnClickListener {
            showLoading(true)
            shareScope.launch {
                delay(0L)
                val lifecycleObserver = pagerAdapter.currentFragment.createLifecycleObserver()
                val bm = lifecycleObserver.captureBitmap()
                ImageUtils.saveBitmap(
                    bm, AppStorage.imageDir() +
                            "/" + UUID.randomUUID() +
                            ".jpg"
                ) {
                    showLoading(false)
                    // The toast uses the application instance as its context, not this activity.
                    ToastUtils.show(
                        MyApp.instance,
                        MyApp.instance.getStringRes(R.string.photo_save_succeed)
                    )
                }
            }
        }

        mSharePhoto.setOnClickListener {
            // Sharing only opens the target dialog here. The capture starts in `onShareClick`
            // after a target is chosen.
            shareTopicDialog.show()
        }
    }

    private fun initTitleAndTabs() {

        toolbar.setNavigationIcon(getDrawableRes(R.drawable.svg_back))
        toolbar.setNavigationOnClickListener { finish() }
        midTitle.text = getStringRes(R.string.topic_long_photo_preview)
        midTitle.setTextColor(getColorRes(R.color.colorTitleTextLevel1))
        appbar.setBackgroundColor(getColorRes(R.color.colorWindowBg))
        appbar.setPadding(0, 0, 0, 0)
        slide.setBackgroundColor(getColorRes(R.color.colorAssistText))

        // Falls back to `colorAccent` when the store has no coterie for `identifier`, or when
        // `space` or `theme_color` is null.
        val colorTheme = CoterieStore.getCoterie(identifier)?.space?.theme_color?.color()
                ?: getColorRes(R.color.colorAccent)
        tab_background.setBackgroundColor(getColorRes(R.color.colorWindowBg))
        tabLayout.setTextSelectColor(colorTheme)
        tabLayout.setIndicatorColor(colorTheme)
        viewPager.adapter = pagerAdapter
        tabLayout.setViewPager(viewPager)
        // Both the tab strip and the pager start on index 1, the QR code page, rather than the
        // first page.
        tabLayout.setCurrentTab(1, true)
        viewPager.currentItem = 1
    }

    /**
     * Initialised when the activity object is constructed, so it already exists when `onCreate`
     * calls `initTitleAndTabs`.
     */
    private val pagerAdapter = SharePagerAdapter(supportFragmentManager)

    /**
     * Adapter
     */
    inner class SharePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        // The order must match page positions: index 0 is the mini-program page and index 1 is the
        // QR code page.
        private val titles = arrayOf(
            MyApp.instance.getStringRes(R.string.wx_mini_program),
            MyApp.instance.getStringRes(R.string.qr_code)
        )

        override fun getCount(): Int {
            return 2
        }

        // A new fragment is created per position. Position 0 passes `true` and position 1 passes
        // `false`, each with the same `identifier`.
        override fun getItem(position: Int): Fragment {
            return CoterieQRCodeShareFragment.Factory
                .newInstance(position == 0, identifier)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }

        // Reading this before the pager has called `setPrimaryItem` throws
        // `UninitializedPropertyAccessException`.
        lateinit var currentFragment: CoterieQRCodeShareFragment

        override fun setPrimaryItem(container: ViewGroup, position: Int, any: Any) {
            // The cast holds because `getItem` only creates `CoterieQRCodeShareFragment`
            // instances.
            currentFragment = any as CoterieQRCodeShareFragment
            super.setPrimaryItem(container, position, any)
        }
    }

    companion object {
        /**
         * Puts `identifier` into the intent under the key this activity reads back, then plays the
         * slide-in animation.
         */
        fun start(activity: Activity, identifier: String) {
            Intent(activity,
                    CoterieQRCodeShareActivity::class.java).apply {
                putExtra(IntentKeys.identifierKey, identifier)
                activity.startActivity(this)
            }
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }

    override fun onDestroy() {
        // Cancelling first stops unfinished capture and share coroutines before the activity tears
        // down.
        shareScope.cancel()
        super.onDestroy()
    }

    override fun finish() {
        super.finish()
        // This exit animation is the reverse of the one `start` plays on entry.
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )

    }
}
