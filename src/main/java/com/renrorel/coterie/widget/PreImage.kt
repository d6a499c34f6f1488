/*
 * Shows one photo from a remote URL or a local path, using a plain image view or a zoomable
 * subsampling view. setImage stores the bean, sets the click and long-click listeners and picks a
 * source: for http URLs an original or cached file already on disk, otherwise a Glide file
 * download into downFileTarget. For local paths it also toggles selection against the list from
 * PickHelper. Every file that is shown passes through displayLocalImage, which sends GIF, BMP and
 * smaller-than-screen images to the plain view and larger ones to showScaledImage. Detaching
 * clears both Glide requests and recycles the zoom view.
 */
package com.renrorel.coterie.widget

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as appString
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.colorOf as colorRes
import com.renrorel.coterie.extension.cachedFilePath
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.formatFileSize
import com.renrorel.coterie.extension.originalFilePath
import com.renrorel.coterie.extension.roundedDrawable as roundRectDrawable
import com.renrorel.coterie.extension.screenHeight
import com.renrorel.coterie.extension.screenWidth
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.PhotoPreViewBean
import com.renrorel.coterie.ui.common.photopicker.event.PickPreviewEvent
import com.renrorel.coterie.ui.common.photopicker.config.GlobalData
import com.renrorel.coterie.ui.common.photopicker.helper.PickHelper
import com.renrorel.coterie.ui.editor.EditorFileUtils
import com.renrorel.coterie.ui.home.coterie.feed.PhotoPreviewActivity
import com.renrorel.coterie.utils.ActionListener
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.QrCodeUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.glide.GlideLoader
import com.renrorel.coterie.widget.glide.GlideDefaults
import java.io.File
import kotlin.math.roundToInt
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import org.greenrobot.eventbus.EventBus

class PreImage : FrameLayout {
    private var photoPreViewBean: PhotoPreViewBean? = null
    /**
     * One target is reused for every file download from this view. Glide clears the earlier
     * request on a target when a new one is loaded into it, so a newer setImage replaces a
     * download still in flight.
     */
    private val downFileTarget = DownFileTarget()

    /**
     * Taken once at construction and changed in place by addToSelection and removeFromSelection.
     * The order of its entries sets the number that updateSelectState shows on the badge.
     */
    private val selectedPaths = PickHelper.selectedImages()

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView()
    }

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        initView()
    }

    /**
     * Null until the first setImage call; after that it is the bean from the latest call.
     */
    val photoViewBean: PhotoPreViewBean?
        get() = photoPreViewBean


    private fun initView() {
        // The layout is inflated without attaching and then added, so it becomes this
        // FrameLayout's single child. Every findViewById below searches that inflated tree.
        addView(LayoutInflater.from(context).inflate(R.layout.widget_view_preview_photo, this, false))
    }

    override fun onAttachedToWindow() {
        LogUtils.log("PreImage", "onAttachedToWindow")
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        LogUtils.log("PreImage", "onDetachedFromWindow")
        // Clearing both the plain view's request and the download target stops a late download
        // from reaching displayLocalImage after detach. recycle then frees the bitmaps held by the
        // zoom view.
        GlideLoader.with(context.applicationContext)
            .clear(findViewById<AppCompatImageView>(com.renrorel.coterie.ViewIds.displayImage))
        GlideLoader.with(context.applicationContext)
            .clear(downFileTarget)
        LogUtils.log("PreImage", "recycle start")
        findViewById<SubsamplingScaleImageView>(com.renrorel.coterie.ViewIds.trueImage).recycle()
        super.onDetachedFromWindow()
    }

    /**
     * close runs on a single tap of either image view. When suffixUrl is non-empty, it is appended
     * to the URL in place of appendScreenWidthOss, but only in the two download paths that use
     * formatUrl. photoPreviewCallback.download is the only way the look-original button starts a
     * download.
     */
    fun setImage(
        photoPreViewBean: PhotoPreViewBean,
        close: () -> Unit,
        suffixUrl: String? = null,
        action: ActionListener? = null,
        photoPreviewCallback: PhotoPreviewActivity.Companion.PreviewCallback? = null
    ) {
        LogUtils.log("PreImage", "setImage")
        this.photoPreViewBean = photoPreViewBean
        // A null action installs no long-click listeners, so listeners set by an earlier call on
        // this view stay in place.
        action?.let {
            findViewById<SubsamplingScaleImageView>(com.renrorel.coterie.ViewIds.trueImage).setOnLongClickListener(
                object : View.OnLongClickListener {
                    override fun onLongClick(v: View?): Boolean {
                        LogUtils.log("PreImage", "setOnLongClickListener")
                        val view =
                            findViewById<SubsamplingScaleImageView>(com.renrorel.coterie.ViewIds.trueImage)
                        val tag = view.tag
                        // The tag is the absolute path that showScaledImage stored; before that it
                        // is not a String, and the safe cast passes null. A decode result sends
                        // its text to onActionWithValue; otherwise onAction runs. Returning false
                        // leaves the long press unconsumed.
                        QrCodeUtils.decodeQrCode(tag as? String)?.let { result ->
                            it.onActionWithValue(result.text)
                        } ?: it.onAction()
                        return false
                    }
                })

            // The plain view's long press always calls onAction and never tries a QR decode.
            findViewById<AppCompatImageView>(com.renrorel.coterie.ViewIds.displayImage).setOnLongClickListener(
                ActionLongClickListener(it)
            )
        }

        findViewById<AppCompatImageView>(com.renrorel.coterie.ViewIds.displayImage).setOnClickListener(
            DisplayCloseClickListener(
                close
            )
        )

        findViewById<SubsamplingScaleImageView>(com.renrorel.coterie.ViewIds.trueImage).setOnClickListener(
            TrueImageCloseClickListener(
                close
            )
        )

        // Double-tap zoom takes 200 ms, rotation follows the file's EXIF data, and zoom is capped
        // at 10x.
        findViewById<SubsamplingScaleImageView>(com.renrorel.coterie.ViewIds.trueImage).apply {
            setDoubleTapZoomDuration(200)
            setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF)
            maxScale = 10F
        }

        if (photoPreViewBean.url.startsWith("http")) {
            val cacheImage = File(cachedFilePath(photoPreViewBean.url))
            val originalFile = File(originalFilePath(photoPreViewBean.url))
            findViewById<AppCompatTextView>(com.renrorel.coterie.ViewIds.tvLookOriginal).apply {
                // The button shows only when isOriginalPic is not "0" and neither file is on disk.
                // For example, isOriginalPic "1" with a cached file present hides it. It is
                // re-enabled on every call because a click disables it.
                visibility =
                    if (photoPreViewBean.isOriginalPic != "0" && !cacheImage.exists() && !originalFile.exists())
                        View.VISIBLE
                    else
                        View.GONE
                isEnabled = true
            }
            findViewById<AppCompatTextView>(com.renrorel.coterie.ViewIds.tvLookOriginal).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The files are checked again at click time. If the original is already
                        // present, only a toast shows. If the cache is missing, the button is
                        // disabled and the callback asked to download. If only the cache exists,
                        // nothing happens.
                        if (originalFile.exists())
                            ToastUtils.show(appString(R.string.photo_save_succeed))
                        else if (!cacheImage.exists()) {
                            findViewById<AppCompatTextView>(com.renrorel.coterie.ViewIds.tvLookOriginal).isEnabled =
                                false
                            photoPreviewCallback?.download(photoPreViewBean)
                        }
                    }
                })
            // When EditorFileUtils.isImageFile accepts the URL, the button is hidden and the
            // unchanged bean URL is fetched as a file with GlideDefaults options. Cached and
            // original files are not consulted in this branch.
            if (EditorFileUtils.isImageFile(photoPreViewBean.url)) {
                findViewById<AppCompatTextView>(com.renrorel.coterie.ViewIds.tvLookOriginal).visibility =
                    View.GONE
                findViewById<MaterialProgressBar>(com.renrorel.coterie.ViewIds.to_progress_bar).visibility =
                    View.VISIBLE
                val formatUrl =
                    CoterieTextUtils.instance.appendScreenWidthOss(photoPreViewBean.url)
                LogUtils.log("PreImage", "setImage , photoPreViewBean.url=${photoPreViewBean.url}")
                LogUtils.log("PreImage", "setImage , formatUrl=$formatUrl")
                Glide.with(context)
                    .asFile()
                    .load(photoPreViewBean.url)
                    .apply(GlideDefaults.options())
                    .into(downFileTarget)
            } else if (photoPreViewBean.isOriginalPic == "0") {
                // With isOriginalPic "0", the original file is preferred over the cached one. The
                // branch at the end of setImage uses the reverse order.
                if (originalFile.exists() && originalFile.isFile) {
                    displayLocalImage(originalFile)
                } else if (cacheImage.exists() && cacheImage.isFile) {
                    displayLocalImage(cacheImage)
                } else {
                    // For example, a URL ending in "/a.jpg" with suffixUrl "?x=1" loads
                    // "/a.jpg?x=1". A null or empty suffix uses appendScreenWidthOss instead.
                    val formatUrl = if (suffixUrl.isNullOrEmpty()) {
                        CoterieTextUtils.instance.appendScreenWidthOss(photoPreViewBean.url)
                    } else {
                        photoPreViewBean.url + suffixUrl
                    }
                    LogUtils.log(
                        "PreImage",
                        "setImage , photoPreViewBean.url=${photoPreViewBean.url}"
                    )
                    LogUtils.log("PreImage", "setImage , formatUrl=$formatUrl")
                    findViewById<MaterialProgressBar>(com.renrorel.coterie.ViewIds.to_progress_bar).visibility =
                        View.VISIBLE
                    // The target receives a File, so a failure is shown by
                    // DownFileTarget.onLoadFailed, which puts the error resource into the zoom
                    // view.
                    GlideLoader.with(context)
                        .asFile()
                        .load(formatUrl)
                        .apply(RequestOptions().error(R.drawable.img_error))
                        .into(downFileTarget)
                }
            } else {
                // When an original is available, the button gets a rounded background with a 3 dp
                // radius. Its label is the look_photo_source string formatted with the bean's
                // fileSize through formatFileSize.
                findViewById<AppCompatTextView>(com.renrorel.coterie.ViewIds.tvLookOriginal)
                    .background = roundRectDrawable(
                    context,
                    context.dpToPx(3F),
                    colorOf(context, R.color.color_1D1D1D)
                )
                var text = context.stringOf(R.string.look_photo_source)
                text = String.format(text, formatFileSize(photoPreViewBean.fileSize))
                findViewById<AppCompatTextView>(com.renrorel.coterie.ViewIds.tvLookOriginal).setText(
                    text
                )
                // The cached file is tried first here, and the original only when no cached file
                // exists.
                if (cacheImage.exists() && cacheImage.isFile) {
                    displayLocalImage(cacheImage)
                } else if (originalFile.exists() && originalFile.isFile) {
                    displayLocalImage(originalFile)
                } else {
                    val formatUrl = if (suffixUrl.isNullOrEmpty()) {
                        CoterieTextUtils.instance.appendScreenWidthOss(photoPreViewBean.url)
                    } else {
                        photoPreViewBean.url + suffixUrl
                    }
                    LogUtils.log(
                        "PreImage",
                        "setImage , photoPreViewBean.url=${photoPreViewBean.url}"
                    )
                    LogUtils.log("PreImage", "setImage , formatUrl=$formatUrl")
                    findViewById<MaterialProgressBar>(com.renrorel.coterie.ViewIds.to_progress_bar).visibility =
                        View.VISIBLE
                    GlideLoader.with(context)
                        .asFile()
                        .load(formatUrl)
                        .apply(RequestOptions().error(R.drawable.img_error))
                        .into(downFileTarget)
                }
            }
        } else {
            // Images that come from IM hide both the select tap area and the select icon.
            findViewById<View>(com.renrorel.coterie.ViewIds.viewSelectClick).visibility =
                if (photoPreViewBean.fromIm) View.GONE else View.VISIBLE
            findViewById<AppCompatImageView>(com.renrorel.coterie.ViewIds.selectLayout).visibility =
                if (photoPreViewBean.fromIm) View.GONE else View.VISIBLE
            findViewById<View>(com.renrorel.coterie.ViewIds.viewSelectClick).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Adding checks GlobalData.photoModel, and does nothing when it is null.
                        // First, selectedCount plus the current list size must stay below
                        // totalLimit: with totalLimit 9 and selectedCount 3, a sixth entry gives 9
                        // >= 9 and is refused. Second, the list size must stay below selectLimit.
                        // Removing an entry runs no checks.
                        if (!selectedPaths.contains(photoPreViewBean.url)) {
                            GlobalData.photoModel?.let { model ->
                                if (model.selectedCount + selectedPaths.size >= model.totalLimit) {
                                    context?.let {
                                        ToastUtils.show(
                                            it,
                                            String.format(
                                                it.stringOf(R.string.pick_photo_size_limit),
                                                model.totalLimit.toString()
                                            )
                                        )
                                    }
                                    return
                                }
                                if (selectedPaths.size >= model.selectLimit) {
                                    context?.let {
                                        // A selectLimit of 1 uses the single-photo message, which
                                        // is still formatted with totalLimit.
                                        if (model.selectLimit == 1) {
                                            ToastUtils.show(
                                                it,
                                                String.format(
                                                    it.stringOf(R.string.pick_photo_size_limit_one),
                                                    model.totalLimit.toString()
                                                )
                                            )
                                        } else {
                                            ToastUtils.show(
                                                it,
                                                String.format(
                                                    it.stringOf(R.string.pick_photo_size_limit),
                                                    model.selectLimit.toString()
                                                )
                                            )
                                        }

                                    }
                                    return
                                }
                                addToSelection(photoPreViewBean.url)
                            }
                        } else {
                            removeFromSelection(photoPreViewBean.url)

                        }
                    }
                })
            findViewById<AppCompatTextView>(com.renrorel.coterie.ViewIds.tvLookOriginal).visibility =
                View.GONE
            // A missing local file puts the error resource into the zoom view; the download paths
            // are never used for local paths.
            setLocalPhoto(File(photoPreViewBean.url))
        }
    }

    /**
     * Progress is current over total as a rounded percentage, so 512 of 2048 shows "25%". total
     * must be non-zero: 0 of 0 gives NaN, and roundToInt throws on NaN.
     */
    fun setProgress(current: Long, total: Long) {
        findViewById<AppCompatTextView>(com.renrorel.coterie.ViewIds.tvLookOriginal).text =
            (current.toFloat() / total * 100).roundToInt().toString() + "%"
    }

    /**
     * An existing regular file goes through the normal display choice; anything else shows the
     * error resource in the zoom view.
     */
    private fun setLocalPhoto(originalFile: File) {
        if (originalFile.exists() && originalFile.isFile) {
            displayLocalImage(originalFile)
        } else {
            findViewById<SubsamplingScaleImageView>(com.renrorel.coterie.ViewIds.trueImage).setImage(
                ImageSource.resource(R.drawable.img_error)
            )
        }
    }

    /**
     * inJustDecodeBounds reads only the header and fills outMimeType and the dimensions without
     * allocating pixels. When decoding fails, the mime type is null and the dimensions are -1, so
     * such a file falls into the under-screen branch.
     */
    private fun displayLocalImage(originalFile: File) {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(originalFile.getAbsolutePath(), options)
        val mimeType = options.outMimeType
        // GIF and BMP always go to the Glide view, whatever their size, and the zoom view is
        // hidden.
        if (mimeType == "image/gif" || mimeType == "image/x-ms-bmp") {
            GlideLoader.with(context)
                .load(originalFile)
                .apply(RequestOptions().error(R.drawable.img_error))
                .into(findViewById<AppCompatImageView>(com.renrorel.coterie.ViewIds.displayImage))
            findViewById<SubsamplingScaleImageView>(com.renrorel.coterie.ViewIds.trueImage).visibility =
                View.GONE
            return
        }

        // Both sides must be strictly smaller than the screen. For example, 1000x1500 on a
        // 1080x2340 screen uses the plain view, while 1080x1500 goes to the zoom view because its
        // width is not smaller.
        if (options.outWidth < screenWidth(context) && options.outHeight < screenHeight(context)) {
            GlideLoader.with(context)
                .load(originalFile)
                .apply(RequestOptions().error(R.drawable.img_error))
                .into(findViewById<AppCompatImageView>(com.renrorel.coterie.ViewIds.displayImage))
            findViewById<SubsamplingScaleImageView>(com.renrorel.coterie.ViewIds.trueImage).visibility =
                View.GONE
            return
        }

        showScaledImage(originalFile)
    }

    /**
     * Checks again that the file exists, sets the zoom view's minimum scale type and scale, and
     * tags the view with the path before loading the image by URI.
     */
    private fun showScaledImage(originalFile: File) {
        if (originalFile.exists() && originalFile.isFile) {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(originalFile.getAbsolutePath(), options)
            val bitmapWidth = options.outWidth.toFloat()
            val bitmapHeight = options.outHeight.toFloat()
            // Images taller than the screen's aspect ratio start at the top instead of being fitted
            if (bitmapHeight > bitmapWidth) {
                val screenWidth = com.renrorel.coterie.extension.screenWidth(context)
                val screenHeight = screenHeight(context)
                // For example, a 1000x5000 image has ratio 0.2, below 1080/2340 ≈ 0.46, so it
                // starts at the top. A 1000x1500 image has ratio 0.67 and is centered inside.
                if (bitmapWidth / bitmapHeight < screenWidth.toFloat() / screenHeight) {
                    findViewById<SubsamplingScaleImageView>(com.renrorel.coterie.ViewIds.trueImage).setMinimumScaleType(
                        SubsamplingScaleImageView.SCALE_TYPE_START)
                } else {
                    findViewById<SubsamplingScaleImageView>(com.renrorel.coterie.ViewIds.trueImage).setMinimumScaleType(
                        SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE)
                }
            } else {
                findViewById<SubsamplingScaleImageView>(com.renrorel.coterie.ViewIds.trueImage).setMinimumScaleType(
                    SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE)
            }
            // At minimum zoom, the image width fills the view: a 1080 px view with a 4000 px
            // bitmap gives 0.27. Before the first layout pass, width is 0, which gives a minScale
            // of 0.
            findViewById<SubsamplingScaleImageView>(com.renrorel.coterie.ViewIds.trueImage).minScale =
                this.width / bitmapWidth
            // The long-press listener reads this path to attempt the QR decode.
            findViewById<SubsamplingScaleImageView>(com.renrorel.coterie.ViewIds.trueImage).tag =
                originalFile.absolutePath
            LogUtils.log("PreImage", "setImage start")
            findViewById<SubsamplingScaleImageView>(com.renrorel.coterie.ViewIds.trueImage).setImage(
                ImageSource.uri(originalFile.absolutePath)
            )
            findViewById<SubsamplingScaleImageView>(com.renrorel.coterie.ViewIds.trueImage).visibility =
                View.VISIBLE
        } else {
            // A path that is not an existing regular file is passed to delete, and nothing is
            // displayed.
            originalFile.delete()
        }
    }

    /**
     * The look-original button fades out over 1 s. fillAfter keeps it transparent until the end
     * callback sets it GONE. A path accepted by EditorFileUtils.isImageFile returns right after
     * starting the fade and displays nothing; any other path goes to setLocalPhoto.
     */
    fun showLocalOriginal(originalFile: File) {
        val alphaAnimation = AlphaAnimation(1.0f, 0.0f)
        alphaAnimation.setFillAfter(true)
        alphaAnimation.setDuration(1000)
        alphaAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) = Unit
            override fun onAnimationEnd(animation: Animation?) {
                findViewById<AppCompatTextView>(com.renrorel.coterie.ViewIds.tvLookOriginal).visibility =
                    View.GONE
            }

            override fun onAnimationRepeat(animation: Animation?) = Unit
        })
        findViewById<AppCompatTextView>(com.renrorel.coterie.ViewIds.tvLookOriginal).startAnimation(
            alphaAnimation
        )
        if (EditorFileUtils.isImageFile(originalFile.absolutePath)) {
            return
        }
        setLocalPhoto(originalFile)
    }

    /**
     * Undoes the disable that the look-original click applies before asking the callback to
     * download.
     */
    fun enableOriginalButton() {
        findViewById<AppCompatTextView>(com.renrorel.coterie.ViewIds.tvLookOriginal).setEnabled(true)
    }

    /**
     * The badge number is the URL's 1-based position in the list, so the third added URL shows
     * "3". Only this view's badge is refreshed, even when a removal shifts the positions of other
     * entries.
     */
    fun updateSelectState(url: String) {
        if (selectedPaths.contains(url)) {
            findViewById<View>(com.renrorel.coterie.ViewIds.viewSelectBg).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(com.renrorel.coterie.ViewIds.tvSelectNum).visibility =
                View.VISIBLE
            findViewById<View>(com.renrorel.coterie.ViewIds.viewSelectBg).background =
                GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(colorRes(R.color.color_00D99D))
                }
            findViewById<AppCompatTextView>(com.renrorel.coterie.ViewIds.tvSelectNum).text =
                (selectedPaths.indexOf(url) + 1).toString()
        } else {
            findViewById<View>(com.renrorel.coterie.ViewIds.viewSelectBg).visibility = View.GONE
            findViewById<AppCompatTextView>(com.renrorel.coterie.ViewIds.tvSelectNum).visibility =
                View.GONE

        }
    }

    /**
     * Runs the same listener as a tap, limit checks included. That listener is set only for local
     * paths, so on a remote image the call triggers no selection.
     */
    fun clickSelect() {
        findViewById<View>(com.renrorel.coterie.ViewIds.viewSelectClick).performClick()
    }

    /**
     * The same PickPreviewEvent is posted for both adding and removing, so a receiver has to look
     * at the list to tell which happened.
     */
    private fun addToSelection(url: String) {
        selectedPaths.add(url)
        updateSelectState(url)
        EventBus.getDefault().post(PickPreviewEvent(url))
    }

    private fun removeFromSelection(url: String) {
        selectedPaths.remove(url)
        updateSelectState(url)
        EventBus.getDefault().post(PickPreviewEvent(url))
    }


    /**
     * Clears only the plain view's Glide request; the download target and the zoom view keep their
     * state.
     */
    fun clearImage() {
        Glide.with(context)
            .clear(findViewById<AppCompatImageView>(com.renrorel.coterie.ViewIds.displayImage))
    }

    // Receives the downloaded image file and shows it
    private inner class DownFileTarget : SimpleTarget<File>() {
        /**
         * displayLocalImage chooses the plain or zoom view for the downloaded file, and the
         * spinner is hidden only afterwards.
         */
        override fun onResourceReady(resource: File, transition: Transition<in File>?) {
            displayLocalImage(resource)
            findViewById<MaterialProgressBar>(com.renrorel.coterie.ViewIds.to_progress_bar).visibility =
                View.GONE
        }

        /**
         * On failure, the spinner is hidden and the error resource is shown in the zoom view,
         * whatever view the image would have used.
         */
        override fun onLoadFailed(errorDrawable: Drawable?) {
            super.onLoadFailed(errorDrawable)
            findViewById<SubsamplingScaleImageView>(com.renrorel.coterie.ViewIds.trueImage).setImage(
                ImageSource.resource(R.drawable.img_error)
            )

            findViewById<MaterialProgressBar>(com.renrorel.coterie.ViewIds.to_progress_bar).visibility =
                View.GONE

        }
    }

    /**
     * Returns true, so this long press is consumed, unlike the zoom view's listener, which returns
     * false.
     */
    private class ActionLongClickListener(private val action: ActionListener) :
        View.OnLongClickListener {
        override fun onLongClick(p0: View?): Boolean {
            action.onAction()
            return true
        }
    }

    /**
     * Both close listeners only call close; one is set on the plain view and one on the zoom view.
     */
    private class DisplayCloseClickListener(private val close: () -> Unit) : View.OnClickListener {
        override fun onClick(v: View?) {
            close()
        }
    }

    private class TrueImageCloseClickListener(private val close: () -> Unit) : View.OnClickListener {
        override fun onClick(v: View?) {
            close()
        }
    }

}
