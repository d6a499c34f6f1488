/*
 * Shows a full-screen, swipeable preview of a list of images and lets the user save or parse the
 * one on screen. The start helper packs the list, the path to open at and the display options into
 * an Intent, and onCreate reads them back. The pager shows the images with a pool of four reused
 * PreImage views, so the page at position p always uses view p % 4. Long-press menu actions go
 * through menuCallback into a ListDialog, whose item clicks reach FeedMenuAdapter. Downloads go
 * through DownloadCallback, which sends progress and results back to the view that is still
 * showing the same URL.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.model.GetObjectRequest
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.cachedFilePath as downloadedImagePath
import com.renrorel.coterie.extension.exportToGallery
import com.renrorel.coterie.extension.savedImagePath
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.Menu
import com.renrorel.coterie.model.PhotoPreViewBean
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.repository.UploadRepository
import com.renrorel.coterie.utils.ImageParser
import com.renrorel.coterie.utils.ImageUtils
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.utils.ActionListener as UtilActionListener
import com.renrorel.coterie.widget.ImageGragView
import com.renrorel.coterie.widget.PreImage
import com.renrorel.coterie.widget.ViewPagerFixed
import com.renrorel.coterie.widget.card.MenuViewHolder
import com.renrorel.coterie.widget.dialog.ListDialog
import com.werb.azure.Azure
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PhotoPreviewActivity : AppBaseActivity(), CoroutineScope {

    companion object {
        /**
         * Opens the preview with images as one Serializable extra and currentPath as the page to
         * show first. The start and its scale-in transition are posted to the main looper, so they
         * run on the main thread after the current message, even when called from elsewhere.
         */
        fun start(
            activity: Activity,
            images: List<PhotoPreViewBean>,
            currentPath: String,
            suffix: String? = null,
            hidePageText: Boolean = false
        ) {
            val intent = Intent(activity, PhotoPreviewActivity::class.java)
            intent.putExtra(IntentKeys.Keys.hidePageTextKey, hidePageText)
            intent.putExtra("images", images as Serializable)
            intent.putExtra("current", currentPath)
            intent.putExtra("suffix", suffix)
            Handler(Looper.getMainLooper()).post {
                activity.startActivity(intent)
                activity.overridePendingTransition(R.anim.activity_anim_scale_0_1, R.anim.activity_anim_not_change)
            }
        }

        /**
         * The contract PreImage uses to ask the activity for an image download; isSave true means
         * the result should also be saved and reported to the user.
         */
        interface PreviewCallback {
            fun download(photoPreViewBean: PhotoPreViewBean, isSave: Boolean = false)
        }
    }


    /**
     * Parent of every coroutine launched here. Cancelling it in onDestroy stops any pending
     * progress or result updates from reaching the views after the activity is gone.
     */
    private val job = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    override fun onDestroy() {
        job.cancel()
        super.onDestroy()
    }

    /**
     * URL of the image on screen. It is set from the "current" extra and then updated while
     * swiping; saving an image that comes from fromIm uses it.
     */
    private lateinit var currentPath: String
    private var hidePageText = false
    /**
     * The value handed to the menu by onActionWithValue, which the parse menu item uses later; it
     * stays null until that happens.
     */
    private var parsePath: String? = null
    private val images = mutableListOf<PhotoPreViewBean>()

    /**
     * The four recycled page views; lazy, so the first read in onPageStarted creates them.
     */
    private val imageViews: List<PreImage> by lazy { onPageFinished() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_preview)
        (intent.getSerializableExtra("images") as? List<PhotoPreViewBean>)?.takeUnless {
            it.isEmpty()
        }?.let {
            this.images.addAll(it)
        }
        currentPath = intent.getStringExtra("current")
        hidePageText = intent.getBooleanExtra(IntentKeys.Keys.hidePageTextKey, false)
        // Must run after images and currentPath are set, because it builds the adapter from images
        // and picks the first page by matching currentPath.
        onPageStarted()
        // The counter is hidden for zero or one image; with two or more, hidePageText decides.
        if (images.size < 2) {
            findViewById<AppCompatTextView>(ViewIds.Id.pageText).visibility = View.GONE
        } else {
            if (hidePageText) {
                findViewById<AppCompatTextView>(ViewIds.Id.pageText).visibility = View.GONE
            } else {
                findViewById<AppCompatTextView>(ViewIds.Id.pageText).visibility = View.VISIBLE
            }
        }
    }

    private fun onPageStarted() {
        findViewById<AppCompatTextView>(ViewIds.Id.pageText).text = "1/${images.size}"
        // Reads imageViews for the first time, which creates the pool, and attaches the
        // drag-to-dismiss layout to slot 0 to start with.
        findViewById<ImageGragView>(ViewIds.Id.dragViewLayout).setTargetView(imageViews[0])

        findViewById<ViewPagerFixed>(ViewIds.Id.viewPager).apply {
            adapter = PhotoPagerAdapter(this@PhotoPreviewActivity, images)
        }

        findViewById<ViewPagerFixed>(ViewIds.Id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            // Keeps currentPath in step with the page at the scroll position while the user drags,
            // so a save during or after a swipe uses the visible image.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                currentPath = images[position].url
            }

            override fun onPageSelected(position: Int) {
                findViewById<AppCompatTextView>(ViewIds.Id.pageText).text = "${position + 1}/${images.size}"
                // Moves the drag target to the pooled view of the new page; for example, page 5
                // uses slot 5 % 4 = 1.
                findViewById<ImageGragView>(ViewIds.Id.dragViewLayout).setTargetView(imageViews[position % 4])
            }
        })
        // Every image whose URL equals currentPath sets the current item, so with duplicates the
        // last match decides; with no match the pager stays on page 0.
        images.filter {
            it.url == currentPath
        }.forEach {
            findViewById<ViewPagerFixed>(ViewIds.Id.viewPager).currentItem = images.indexOf(it)
        }
    }

    /**
     * Builds the fixed pool of four PreImage views that all pages share.
     */
    private fun onPageFinished(): List<PreImage> {
        val imageViews = mutableListOf<PreImage>()
        (1..4).forEach { _ ->
            imageViews.add(PreImage(this@PhotoPreviewActivity))
        }

        return imageViews
    }

    private fun close() {
        finish()
    }

    /**
     * Overridden so that every way of closing, including close(), plays the scale-out exit
     * animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_scale_1_0)
    }

    /**
     * Maps pager positions onto the four pooled views instead of making a view per page. This is
     * correct only while no more than four pages are alive at once, since pages four apart share
     * the same view.
     */
    inner class PhotoPagerAdapter(
        context: Context,
        private val images: List<PhotoPreViewBean>
    ) : PagerAdapter() {


        override fun getCount(): Int = images.size

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // For example, positions 2 and 6 both use slot 2, so they must never be instantiated
            // at the same time.
            val mod = position % 4
            val imageView = imageViews[mod]
            //定一个imageview的布局参数，后面为长宽---MATCH_PARENT--填充父布局
            //ViewGroup--表示包含其他view的一种类型
            val ll = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            // Binds the image with a close action, the optional "suffix" extra, and the menu and
            // download callbacks. The callbacks are properties declared further down, but they are
            // already initialized when the pager calls this method.
            imageView.setImage(
                images[position],
                {
                    close()
                },
                intent.getStringExtra("suffix"),
                menuCallback, saveCallback
            )

            imageView.setOnClickListener {
                close()
            }
            //ViewPager是ViewGroup的子类   服务是插入或删除一个VIEWI
            container.addView(imageView, ll)

            // The view itself is the key object, which isViewFromObject checks by equality.
            return imageView

        }

        /**
         * Takes the pooled view off the pager and clears its image so that the slot can be reused
         * by the page four positions away.
         */
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            val mod = position % 4
            val imageView = imageViews[mod]
            container.removeView(imageView)
            imageView.clearImage()
        }

        override fun isViewFromObject(view: View, any: Any): Boolean {
            return view == any
        }

        /**
         * One download handler shared by all pages and by the save menu item.
         */
        private val saveCallback = DownloadCallback()

        /**
         * The dialog currently shown, kept so that a menu click can dismiss it.
         */
        var dialog: ListDialog? = null

        val menuAdapter = FeedMenuAdapter()

        private val menuCallback: UtilActionListener = object : UtilActionListener {
            // Menu with save, parse and cancel. The value is stored in parsePath so the parse item
            // can use it after the dialog closes.
            override fun onActionWithValue(value: String) {

                dialog = ListDialog.newInstance().apply {
                    adapter.register(RegisterItem(R.layout.layout_menu_feed, MenuViewHolder::class.java, menuAdapter))
                    val moreAdapter = adapter
                    moreAdapter.loadData(
                        Menu(
                            stringOf(R.string.save_image)
                        )
                    )
                    val menuItem = Menu(stringOf(R.string.parse_image))
                    parsePath = value
                    moreAdapter.loadData(
                        menuItem
                    )
                    adapter = moreAdapter
                    moreAdapter.loadData(
                        Menu(
                            stringOf(R.string.cancel), colorOf(R.color.color_758C94)
                        )
                    )
                }
                // Skips showing the dialog while the activity is finishing.
                if (!isFinishing) {
                    dialog?.show(supportFragmentManager, "dialog")
                }

            }

            // Same menu without the parse item, for images where no value was passed.
            override fun onAction() {
                dialog = ListDialog.newInstance().apply {
                    adapter.register(RegisterItem(R.layout.layout_menu_feed, MenuViewHolder::class.java, menuAdapter))
                    val moreAdapter = adapter
                    moreAdapter.loadData(
                        Menu(
                            stringOf(R.string.save_image)
                        )
                    )
                    adapter = moreAdapter
                    moreAdapter.loadData(
                        Menu(
                            stringOf(R.string.cancel), colorOf(R.color.color_758C94)
                        )
                    )
                }
                if (!isFinishing) {
                    dialog?.show(supportFragmentManager, "dialog")
                }

            }
        }

        inner class FeedMenuAdapter : MoreClickListener() {
            override fun onItemClick(v: View, position: Int) {
                dialog?.dismiss()
                // Picks the action by comparing the clicked item's text with the localized strings
                // that built the menu, so the labels must stay distinct.
                when ((v.tag as Menu).text) {
                    stringOf(R.string.save_image) -> {
                        Azure(this@PhotoPreviewActivity)
                            .permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                            .subscribe { granted ->
                            if (granted) {
                                val viewPagerFixed = findViewById<ViewPagerFixed>(ViewIds.Id.viewPager)
                                // Finds the image on screen by mapping the pager's current item to
                                // its pool slot.
                                val mod = viewPagerFixed.currentItem % 4
                                val current = imageViews[mod]
                                current.photoViewBean?.run {
                                    // Images flagged fromIm are saved from currentPath instead of
                                    // the bean's URL.
                                    if (fromIm) {
                                        ImageUtils.saveImageToAlbum(currentPath)
                                    } else {


                                        if (url.startsWith("http")) {
                                            val fromFile = File(url.savedImagePath())
                                            // A remote image already in the download cache is
                                            // exported to the gallery. If it has already been
                                            // saved, success is only reported. Otherwise a
                                            // download with isSave = true is started.
                                            val realFile = File(downloadedImagePath(url))
                                            if (realFile.exists() && realFile.isFile) {
                                                realFile.exportToGallery()
                                                ToastUtils.show(stringOf(R.string.photo_save_succeed))
                                            } else {

                                                if (fromFile.exists() && fromFile.isFile) {
                                                    ToastUtils.show(stringOf(R.string.photo_save_succeed))
                                                } else {
                                                    saveCallback.download(this@run, isSave = true)
                                                }
                                            }
                                        } else {
                                            // A local path is only checked for existence; success
                                            // or code_10 is reported, and nothing is copied.
                                            if (File(url).exists()) {
                                                ToastUtils.show(stringOf(R.string.photo_save_succeed))
                                            } else {
                                                ToastUtils.show(stringOf(R.string.code_10))
                                            }
                                        }
                                    }
                                }

                            } else {
                                dialog?.dismiss()
                            }
                        }.request()
                    }
                    stringOf(R.string.parse_image) -> {
                        // Returns from onItemClick without parsing when no value was stored.
                        ImageParser.parse(parsePath ?: return)
                    }
                    stringOf(R.string.cancel) -> {
                    }

                }
            }
        }


        /**
         * Downloads an image once storage permissions are granted; nothing happens if they are
         * denied.
         */
        inner class DownloadCallback : Companion.PreviewCallback {
            override fun download(photoPreViewBean: PhotoPreViewBean, isSave: Boolean) {


                Azure(this@PhotoPreviewActivity)
                    .permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                    .subscribe { granted ->
                    if (granted) {
                        val path = photoPreViewBean.url
                        val progressCallback = object : OSSProgressCallback<GetObjectRequest> {
                            // The progress is sent through launch on the Main-based scope before
                            // it touches a view. The view is found by URL, so a slot that was
                            // reused for another image gets no update.
                            override fun onProgress(request: GetObjectRequest, currentSize: Long, totalSize: Long) {

                                launch {
                                    imageViews.find {
                                        it.photoViewBean?.url == photoPreViewBean.url
                                    }?.setProgress(currentSize, totalSize)
                                }

                            }
                        }

                        // The download runs on the io scheduler and its result is handled on the
                        // main thread.
                        val disposable = UploadRepository().downloadFile(path, isSave, progressCallback)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                                LogUtils.log("rxjava2.0", "onSucceed")
                                if (isSave) {
                                    ToastUtils.show(stringOf(R.string.photo_save_succeed))
                                }
                                // Replaces the preview with the downloaded original in whichever
                                // pooled view still shows this URL.
                                launch {
                                    imageViews.find {
                                        it.photoViewBean?.url == photoPreViewBean.url
                                    }?.showLocalOriginal(it)
                                }
                            }, {
                                // When the error message is itself an http URL, that URL is saved
                                // to the album. Any other error, or one with no message,
                                // re-enables the original button so the user can retry.
                                it.message?.let {
                                    if (it.startsWith("http") && it.contains("://")) {
                                        ImageUtils.saveImageToAlbum(it)
                                    } else {
                                        launch {
                                            imageViews.find {
                                                it.photoViewBean?.url == photoPreViewBean.url
                                            }?.enableOriginalButton()
                                        }
                                    }
                                } ?: launch {
                                    imageViews.find {
                                        it.photoViewBean?.url == photoPreViewBean.url
                                    }?.enableOriginalButton()
                                }

                                it.printStackTrace()
                                LogUtils.log("rxjava2.0", "${it.message}")
                            })
                        // Ties the subscription to the activity lifecycle through RequestHelper.
                        RequestHelper.bindLifecycle(disposable, this@PhotoPreviewActivity)

                    }
                }.request()
            }


        }
    }

    override fun usesColoredStatusBar(): Boolean {
        return false
    }

    /**
     * From Lollipop on, the layout is drawn behind a transparent status bar. From O on, the
     * navigation bar is also set to color_000000_60.
     */
    override fun applyStatusBarStyle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = window
            val view: View = window.decorView
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                window.navigationBarColor = colorOf(R.color.color_000000_60)
            }
            view.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.statusBarColor = Color.TRANSPARENT
        }
    }
}
